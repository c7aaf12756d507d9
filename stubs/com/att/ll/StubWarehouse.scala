// Stand-in for the Hive warehouse that LL_ClickStream reads: registers the CSV files under
// stubs/data as its four tables in spark-hive's embedded Derby metastore (metastore_db in the
// working folder), then stops its session.
package com.att.ll

import java.io.File

import org.apache.spark.sql.SparkSession

object StubWarehouse {
  val tables = Seq(
    "udas_Dfw_Dev" -> "ev_clickstream_detail",
    "legacy_clickstream_testing" -> "ev_channel",
    "legacy_clickstream_testing" -> "ev_program",
    "legacy_clickstream_testing" -> "ev_channel_program_schedule")

  def main(args: Array[String]){
    val spark = SparkSession.builder.master("local[*]").appName("StubWarehouse").enableHiveSupport().getOrCreate()
    for ((db, table) <- tables) {
      spark.sql("CREATE DATABASE IF NOT EXISTS " + db)
      spark.sql("DROP TABLE IF EXISTS " + db + "." + table)
      spark.catalog.createTable(db + "." + table, "csv",
        Map("path" -> new File("stubs/data/" + table + ".csv").getAbsolutePath, "header" -> "true"))
    }
    spark.stop()
  }
}
