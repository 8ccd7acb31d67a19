/*
 * Wraps a single SavedSearch in a read-only holder.
 */
package com.aldevex.fragments

import com.aldevex.models.SavedSearch

class SavedSearchHolder(val savedSearch: SavedSearch)
