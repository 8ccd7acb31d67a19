package com.aldevex.search

/** One photo of a listing: the item of the photo grid and the photo viewer. */
class ListingPhoto(val url: String)

/** The parts of a listing's address that screens show on their own. */
class AddressInfo(val streetName: String)

/** One open house of a listing: when it starts and ends. */
class OpenHouse(val start: java.util.Date, val end: java.util.Date)
