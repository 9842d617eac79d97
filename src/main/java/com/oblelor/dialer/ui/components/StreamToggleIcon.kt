/*
 * Composable content for the stream toggle. It draws the outlined video camera icon at 24 dp in
 * the tint given at construction, with the stream_enable string as its accessibility description.
 */
package com.oblelor.dialer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R

/**
 * The tint is fixed per instance, so a different color needs a new instance.
 */
internal class StreamToggleIcon(
    private val tint: Color
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector        = Icons.Outlined.Videocam,
            contentDescription = stringResource(R.string.stream_enable),
            modifier           = Modifier.size(24.dp),
            tint               = tint,
        )
    }
}
