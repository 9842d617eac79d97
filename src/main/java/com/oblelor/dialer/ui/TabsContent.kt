/*
 * Draws the host screen's tab entries, each marked selected when the tab state holds its index;
 * remember keeps one click handler per tab across recompositions.
 */
package com.oblelor.dialer.ui

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TabsContent(private val hasNumbers: Boolean, private val tab: MutableState<Int>) {
        @Composable
        operator fun invoke() {
                // Index 0 appears only when hasNumbers is true, while indices 1 and 2 always
                // appear, so tab values mean the same tabs whether or not the first is shown.
                if (hasNumbers) {
            Tab(
                selected = getTab(tab) == 0,
                onClick = remember { SelectFirstTab(tab) },
                text = { hostScreenTabLabel3() },
            )
        }
        Tab(
            selected = getTab(tab) == 1,
            onClick = remember { SelectSecondTab(tab) },
            text = { hostScreenTabLabel4() },
        )
        Tab(
            selected = getTab(tab) == 2,
            onClick = remember { SelectThirdTab(tab) },
            text = { hostScreenTabLabel5() },
        )
        }
    }
