/*
 * Wraps a possibly null list of results in a BaseResult subtype.
 */
package com.aldevex.models

class ApiTypeResultList<T: Any>(val resultList: List<T>? = null) : BaseResult()
