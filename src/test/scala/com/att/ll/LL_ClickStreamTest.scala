/*
 * An end-to-end test of LL_ClickStream: it maps the hdfs scheme onto a temporary folder, builds
 * the stub warehouse tables, runs the job for one UTC day, then reads back the CSV output and
 * checks eleven columns of each row against expected values.
 */
package com.att.ll

import java.nio.file.Files

import org.apache.spark.sql.SparkSession
import org.junit.Assert.assertEquals
import org.junit.Test

class LL_ClickStreamTest {
  @Test def writesOneRowPerVideoStartWithItsMetadata() {
    val hdfs = Files.createTempDirectory("hdfs")
    // These are set before any session starts, since Spark copies spark.* system properties into
    // the configuration of sessions built afterwards.
    System.setProperty("spark.hadoop.fs.hdfs.impl", "org.apache.hadoop.fs.viewfs.ViewFileSystemOverloadScheme")
    System.setProperty("spark.hadoop.fs.viewfs.mounttable.hdfs-cluster.example.link./sandbox", hdfs.toUri.toString)
    // The stub tables must exist before the job runs.
    StubWarehouse.main(Array())
    LL_ClickStream.main(Array("viewing_date_utc=20170902", "2017-09-02 00:00:00", "2017-09-02 23:59:59"))

    val rows = SparkSession.builder.getOrCreate().read.option("header", "true")
      .csv(hdfs.toUri.toString + "/sandbox900/dfw_spark_poc/EV_VIEWING_HISTORY_DFW_OMN_STG_SCH_TMP/part-*.csv")
      .orderBy("ban").collect()
    val columns = Seq("ban", "event_category", "program_watch_duration", "channel_call_letters", "channel_number",
      "program_title", "program_air_duration", "is_hd", "day_of_week", "is_weekend", "exception_ind")
    // Rows were sorted by ban, so 100001 must be the first expected row.
    assertEquals(Seq(
      Seq("100001", "VIEWING", "1800", "WABC", "7", "Morning News", "3600", "1", "6", "1", "0"),
      Seq("100002", "VIEWING", "2700", "KTLA", null, null, null, "0", "5", "0", "1")),
      rows.map(row => columns.map(row.getAs[String])).toSeq)
  }
}
