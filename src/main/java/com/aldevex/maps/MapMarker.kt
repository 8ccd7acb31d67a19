package com.aldevex.maps

/**
 * One marker of the map engine ([marker]) with the item it shows ([data], a HomeAnnotation for a
 * listing).
 */
open class MapMarker<T>(val marker: T, val data: Any?)
