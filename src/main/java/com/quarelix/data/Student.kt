/*
 * Holds student profile fields, all strings defaulting to empty, so an argument-free constructor
 * works.
 */
package com.quarelix.data

data class Student(
    val school: String = "",
    val examNo: String = "",
    val classNo: String = "",
    val studentNo: String = "",
    val realName: String = "",
    val dorm: String = "",
    val status: String = ""
)
