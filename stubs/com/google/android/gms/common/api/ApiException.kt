// Stand-in for play-services-base's ApiException (not served here): a Google API call's failure
// with its status code.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("$statusCode: ")
