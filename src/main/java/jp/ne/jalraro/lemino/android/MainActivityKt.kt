/*
 * Request code that MainActivity matches to route the auth-code activity result.
 */
package jp.ne.jalraro.lemino.android

const val GET_AUTH_CODE_REQUEST_CODE = 1000
