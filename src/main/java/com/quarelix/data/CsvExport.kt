package com.quarelix.data

/**
 * An instance built with no arguments still carries the quarelix-orders.csv file name.
 */
data class CsvExport(val filename: String = "quarelix-orders.csv", val csv: String = "")
