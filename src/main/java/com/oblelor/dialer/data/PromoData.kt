/*
 * Immutable promo description where id, type, title and displayMode are non-null, the other
 * strings are nullable, and cacheTtl and heightDp have defaults.
 */
package com.oblelor.dialer.data

data class PromoData(
    val id:          Int,
    val type:        String,
    val iconUrl:     String?,
    val bannerUrl:   String?,
    val title:       String,
    val body:        String?,
    val buttonText:  String?,
    val buttonUrl:   String?,
    val bgColor:     String?,
    val textColor:   String?,
    val displayMode: String,
    val cacheTtl:    Int = 900,
    val heightDp:    Int = 96,
)
