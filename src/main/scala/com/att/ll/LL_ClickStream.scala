/*
 * Builds a viewing-history staging extract from Hive clickstream data and writes it as a CSV file.
 * `main` selects viewing events for one batch window from the clickstream table and registers them
 * as a temp view. It then left-joins three metadata tables (channel, program, schedule), each
 * filtered to one snapshot partition and one business line. A second SQL pass over the joined view
 * derives end times, day-part and weekend flags, program-type flags and an exception indicator.
 * Steps run strictly in order: every later query reads temp views or DataFrames created by the
 * earlier steps.
 */
package com.att.ll

import org.apache.spark.SparkContext
import org.apache.spark.SparkConf

import org.apache.spark.sql.SparkSession

import org.apache.spark.sql.hive.HiveContext

/**
 * Holds only `main`; every constant and intermediate result is a local value, so nothing is shared
 * across runs.
 */
object LL_ClickStream {
  /**
   * Expects at least three arguments: a raw SQL predicate, a start timestamp and an end timestamp.
   * With fewer, indexing `args` throws before any query runs, though after the context and table
   * lookups are created.
   */
  def main(args: Array[String]){

    // The legacy time-parser policy makes `unix_timestamp`, `from_unixtime` and `date_format` use
    // SimpleDateFormat patterns. The queries below depend on this for the `'T'` literal, the `aa`
    // marker and the `u` day-of-week letter.
    val conf = new SparkConf().setAppName("LLClickStream").setMaster("local[*]").set("spark.sql.legacy.timeParserPolicy", "LEGACY")
    val sc = new SparkContext(conf)

    // The HiveContext resolves the database-qualified table names and runs both SQL strings; its
    // implicits are imported for DataFrame column syntax.
    val hiveContxt = new HiveContext(sc)
    import hiveContxt.implicits._

    // Source database for the raw clickstream table; the next line names the database holding the
    // channel, program and schedule metadata tables.
    val CONF_DFW_OMN_HIVE_DB:String = "udas_Dfw_Dev"
    val CONF_DFW_MD_HIVE_DB:String = "legacy_clickstream_testing"
    // Fixed `data_dt` partition values, one per metadata table. They are concatenated unquoted
    // into filters, so each must stay a bare number literal to compare against `data_dt`.
    val MAX_EV_PROGRAM_ATT_OTT:String = "20170830"
    val MAX_EV_CHANNEL_ATT_OTT:String = "20170910"
    val MAX_EV_CHANNEL_PROGRAM_SCHEDULE_ATT_OTT:String = "20170830"
println(CONF_DFW_OMN_HIVE_DB + ".ev_clickstream_detail")
    // Reads the whole clickstream table lazily; registering it under the name `clickstream` lets
    // the first SQL string refer to it directly.
    val clickstream = hiveContxt.table(CONF_DFW_OMN_HIVE_DB + ".ev_clickstream_detail")
    clickstream.createOrReplaceTempView("clickstream")

    // Spliced verbatim after `where`, so it must be a complete boolean SQL expression, for example
    // a partition predicate; the query text is invalid without it.
    val PRI_BATCH_DATE_FILTER = args(0)
    // These two values are wrapped in quotes and cast to TIMESTAMP, and `BETWEEN` includes both
    // ends, so a row with `load_time` equal to either bound is kept.
    val DATA_START_TIME = args(1)
    val DATA_END_TIME = args(2)
    // Used only in the second query, to convert the current time to UTC for `load_time`, `load_dt`
    // and `EXCEPTION_INSERT_TIME`.
    val LOC_TIME_ZONE = "EST"

    // Renames source columns to staging names and keeps only VIEWING rows with a usable `ban`:
    // non-null, not blank and not the literal text NULL. A row must be a video start, or else
    // carry a non-null `videototaltime`. For start rows only, `leadvideototaltime` takes
    // `videototaltime` from the next row of the same ban, session and stream, ordered by local
    // time, defaulting to 0. Non-start rows get empty local start times and a null lead.
    // `source_business_line` matches exact trimmed uppercase values and is null for any other
    // `customer_type`.
    val query = "SELECT\n"+
    "ban,\n"+
    "pg_channel_id AS ref_channel_id,\n"+
    "channel_id as channel_cid,\n"+
    "channel_call_sign AS channel_call_letters,\n"+
    "channel_name AS channel_long_name,\n"+
    "is_premium AS is_premium_channel,\n"+
    "video_programmer AS content_provider_name,\n"+
    "video_network AS content_provider_ntwk_grp,\n"+
    "video_episode_title AS episode_title,\n"+
    "video_season_number AS series_season_num,\n"+
    "video_episode_number AS episode_num,\n"+
    "receiver_id AS access_card_id,\n"+
    "device_id,\n"+
    "cust_vwshp_content_type  AS event_type,\n"+
    "viewing_date_utc AS event_dt_utc,\n"+
    "viewing_time_utc  AS event_start_time_utc,\n"+
    "videotime AS event_duration,\n"+
    "DATE_FORMAT(user_local_datetime,'yyyyMMdd') AS event_dt_local,\n"+
    "is_videostart,\n"+
    "is_videocomplete,\n"+
    "CASE WHEN is_videostart=1 THEN from_unixtime(unix_timestamp(user_local_datetime,\"yyyy-MM-dd'T'HH:mm:ss\"),\"yyyy-MM-dd HH:mm:ss\") ELSE '' END AS event_start_time_local,\n"+
    "CASE WHEN is_videostart=1 THEN from_unixtime(unix_timestamp(user_local_datetime,\"yyyy-MM-dd'T'HH:mm:ss\"),\"yyyy-MM-dd hh:mm:ss aa\")ELSE '' END AS event_start_time_local_12hr,\n"+ 
    "CASE WHEN is_videostart='1' THEN LEAD(videototaltime,1,0) OVER (PARTITION BY ban,app_session_id,stream_id ORDER BY user_local_datetime)\n" +
    "END AS leadvideototaltime,\n"+
    "videototaltime,\n"+
    "videotime,\n"+
    "event_category,\n"+
    "device_name AS viewing_platform ,\n"+
    "device_type,\n"+
    "app_session_id AS session_id,\n"+
    "stream_id,\n"+
    "device_ad_id,\n"+
    "account_id,\n"+
    "partner_profile_id,\n"+
    "customer_type,\n"+
    "tms_id,\n"+
    "video_access_type,\n"+
    "stream_type,\n"+
    "geo_city,\n"+
    "geo_country,\n"+
    "geo_dma,\n"+
    "geo_region,\n"+
    "geo_zip,\n"+
    "geo_location,\n"+
    "user_local_timezone,\n"+
    "app_name,\n"+
    "server_date,\n"+
    "pg_content_id,\n"+
    "act_zip,\n"+
    "timezone_offset,\n"+
    "loc_time_zone_dst_ind,\n"+
    "CASE\n" +
	"WHEN UPPER(TRIM(customer_type))='SUBDTVSAT' OR UPPER(TRIM(customer_type))='SUBDTVSAT|SUBDTVOTT' THEN 'DIRECTV'\n"+
	"WHEN UPPER(TRIM(customer_type))='SUBDTVOTT' THEN 'OTT'\n"+
    "END AS source_business_line\n"+
    "FROM clickstream\n" +
    "where " + PRI_BATCH_DATE_FILTER  +
    " and load_time BETWEEN cast( \"" + DATA_START_TIME + "\" AS TIMESTAMP) AND cast(\"" +DATA_END_TIME + "\" AS TIMESTAMP)\n"+
    "AND TRIM(ban)!='' AND UPPER(TRIM(ban))!='NULL' AND ban is not null AND event_category='VIEWING' AND (is_videostart=1 OR (is_videostart!='1' and videototaltime is not null ))" 

  // Lazily defines the filtered clickstream DataFrame; the schema print that follows only resolves
  // the plan and does not scan data.
  val final_clickstream = hiveContxt.sql(query)
  println("====> Printing Schema -- final_clickstream <====")
  final_clickstream.printSchema()

  // Builds or reuses a session; its return value is not kept, so later steps still go through
  // `hiveContxt`.
  SparkSession.builder.master("local").appName("my-spark-app").config("spark.some.config.option", "config-value").getOrCreate()

  // Projects only the channel attributes used later, keeping one snapshot and one business line.
  // `cid` is kept as the join key against the clickstream `channel_cid`.
  val ev_channel = hiveContxt.table(CONF_DFW_MD_HIVE_DB + ".ev_channel").select("channel_category",
  "channel_key",
  "parent_channel_id",
  "is_local_channel",
  "is_adult_channel",
  "content_provider_id",
  "is_everywhere_live_stream",
  "is_live_stream_eligible",
  "major_channel_number",
  "cid",
  "channel_resolution",
  "is_premium",
  "is_home_live_stream",
  "data_dt",
  "business_line").filter("data_dt=" + MAX_EV_CHANNEL_ATT_OTT).filter("business_line='ATT-OTT'")

  println("====> Printing Schema -- ev_channel <====")

  ev_channel.printSchema()

  // Schedule rows are later matched on `cw_airings_id` against the clickstream `pg_content_id`,
  // not on `content_id`. The airing timestamps they carry feed the program air-time columns.
  val ev_channel_program_schedule = hiveContxt.table(CONF_DFW_MD_HIVE_DB + "." + "ev_channel_program_schedule").select("content_id",
  "program_key",
  "airing_start_utc_timestamp",
  "airing_end_utc_timestamp",
  "original_air_dt",
  "cw_airings_id",
  "is_live_program",
  "is_repeat_program",
  "is_series_premier",
  "is_series_final",
  "is_season_premier",
  "is_season_final",
  "air_end_utc_dt",
  "data_dt",
  "business_line").filter("data_dt=" + MAX_EV_CHANNEL_PROGRAM_SCHEDULE_ATT_OTT).filter("business_line='ATT-OTT'")
  println("====> Printing Schema -- final_clickstream <====")
  ev_channel_program_schedule.printSchema()

  // Rows with an empty `cid` are dropped so they cannot match clickstream rows whose
  // `pg_content_id` is empty.
  val ev_program = hiveContxt.table(CONF_DFW_MD_HIVE_DB + "." + "ev_program").select("content_type",
  "content_title",
  "content_genre",
  "program_metric_category",
  "series_id",
  "mpaa_rating_code",
  "content_rating_code",
  "cid",
  "data_dt",
  "business_line").filter("data_dt=" + MAX_EV_PROGRAM_ATT_OTT).filter("business_line='ATT-OTT'").filter("cid!=''")

  println("====> Printing Schema -- ev_program <====")
  ev_program.printSchema()

  // A left outer join keeps every clickstream row even without a channel match, so channel columns
  // are null in that case. Renaming the channel `cid` to `chl_cid` does two things. It avoids a
  // clash with the program table's `cid` in the next join. It also lets the exception flag test
  // `chl_cid is null` to detect a failed match.
  val final_clickstream_channel = final_clickstream.join(ev_channel, ev_channel("cid") === final_clickstream("channel_cid"),"left_outer").withColumnRenamed("cid","chl_cid")
  println("====> Printing Schema -- final_clickstream_channel <====")
  final_clickstream_channel.printSchema()
  
  // Again left outer, so unmatched programs leave program columns null. The program `cid` becomes
  // `pgm_cid`, which the exception flag tests for null.
  val final_clickstream_channel_program = final_clickstream_channel.join(ev_program, final_clickstream_channel("pg_content_id") === ev_program("cid"), "left_outer").withColumnRenamed("cid","pgm_cid")
  println("====> Printing Schema -- final_clickstream_channel_program <====")
  final_clickstream_channel_program.printSchema()  
  
  // The last left join adds airing data. A null `cw_airings_id` afterwards means no schedule row
  // matched, and the exception flag uses that. The result is registered as a temp view because the
  // second SQL string reads it by name.
  val final_clickstream_channel_program_schedule = final_clickstream_channel_program.join(ev_channel_program_schedule, ev_channel_program_schedule("cw_airings_id") ===  final_clickstream_channel_program("pg_content_id"), "left_outer")
  println("====> Printing Schema -- final_clickstream_channel_program_schedule <====")
  final_clickstream_channel_program_schedule.printSchema()  
  final_clickstream_channel_program_schedule.createOrReplaceTempView("final_clickstream_channel_program_schedule")

  // Each output row's end time is its start plus `leadvideototaltime` seconds, with a null lead
  // treated as 0. For example, a start of 10:00:00 with a lead of 1800 gives 10:30:00. Day-part
  // flags use the hour of the local start: hour 20 sets only `is_early_prime`, and hour 1 sets
  // only `is_late_fringe`. Pattern `u` numbers days 1 for Monday to 7 for Sunday, so values 6 and
  // 7 mark the weekend. `is_other_program` is 1 only when the category is non-blank, not the text
  // NULL and none of the four named categories. `program_air_duration` is end minus start in
  // seconds, so a half-hour airing gives 1800. `load_dt` keeps the first ten characters of the UTC
  // load timestamp, removes the dashes and casts the result to an integer in yyyyMMdd form.
  // `exception_ind` is 1 in three cases: a live row whose channel id found no channel, or a
  // program id that found no program or no airing. Otherwise it is 0.
  val final_table_query = "SELECT\n" + 
  "final_dataset.ban,\n"+
  "final_dataset.act_zip,\n"+
  "final_dataset.user_local_timezone AS loc_time_zone_cd,\n"+
  "final_dataset.timezone_offset,\n"+
  "CASE\n "+
  "WHEN UPPER(final_dataset.loc_time_zone_dst_ind)='Y' THEN 1\n "+
  "ELSE\n "+
  "0\n"+
  "END AS is_dst,\n" +
  "final_dataset.ref_channel_id,\n"+
  "final_dataset.channel_call_letters,\n"+
  "final_dataset.channel_long_name,\n"+
  "'' AS channel_type,\n"+
  "final_dataset.channel_category,\n"+
  "final_dataset.channel_key,\n"+
  "final_dataset.parent_channel_id,\n"+
  "final_dataset.is_local_channel,\n"+
  "final_dataset.is_premium,\n"+
  "final_dataset.is_adult_channel,\n"+
  "final_dataset.content_provider_id,\n"+
  "final_dataset.content_provider_name,\n"+
  "final_dataset.content_provider_ntwk_grp,\n"+
  "CASE\n" +
  "WHEN UPPER(final_dataset.channel_resolution) LIKE '%HD%' THEN '1'\n"+
  "ELSE\n"+
  "'0'\n"+
  "END  AS is_hd,\n"+
  "CASE\n" +
  "WHEN UPPER(final_dataset.channel_resolution) LIKE '%SD%' THEN '1'\n"+
  "ELSE\n"+
  "'0'\n"+
  "END  AS is_sd,\n"+
  "CASE\n" +
  "WHEN UPPER(final_dataset.channel_resolution) LIKE '%4K%' THEN '1'\n"+
  "ELSE\n"+
  "'0'\n"+
  "END  AS is_4k,\n"+
  "COALESCE(final_dataset.content_id,'') AS content_id,\n"+
  "COALESCE(final_dataset.program_key,'') AS program_key,\n"+
  "COALESCE(final_dataset.content_type,'') AS program_type,\n"+
  "COALESCE(final_dataset.content_title,'') AS program_title,\n"+
  "COALESCE(final_dataset.content_genre,'') AS program_genre,\n"+
  "COALESCE(final_dataset.is_home_live_stream,'') AS is_in_home_live_stream,\n"+
  "COALESCE(final_dataset.is_everywhere_live_stream,'') AS is_everywhere_live_stream,\n"+
  "COALESCE(final_dataset.is_live_stream_eligible,'') AS is_live_stream_ineligible,\n"+
  "CASE\n" +
  "WHEN UPPER(final_dataset.content_genre) LIKE '%ADULTS ONLY%' THEN '1'\n"+
  "ELSE\n"+
  "'0'\n"+
  "END AS is_adult_content,\n"+
  "CASE\n" +
  "WHEN UPPER(TRIM(final_dataset.program_metric_category))='EPISODE' THEN '1'\n"+
  "ELSE\n"+
  "'0'\n"+
  "END AS is_episode,\n"+
  "final_dataset.episode_title,\n"+
  "final_dataset.series_season_num,\n"+
  "final_dataset.episode_num,\n"+
  "CASE\n" +
  "WHEN TRIM(final_dataset.series_id)!='' AND UPPER(TRIM(final_dataset.series_id))!='NULL' THEN '1'\n"+
  "ELSE\n"+
  "'0'\n"+
  "END AS is_series,\n"+
  "final_dataset.series_id,\n"+
  "final_dataset.mpaa_rating_code AS mpaa_rating,\n"+
  "final_dataset.content_rating_code AS tv_rtg_rating,\n"+
  "CASE\n" +
  "WHEN UPPER(TRIM(final_dataset.program_metric_category))='MOVIE' THEN '1'\n"+
  "ELSE\n"+
  "'0'\n"+
  "END AS is_movie,\n"+
  "CASE\n" +
  "WHEN UPPER(TRIM(final_dataset.program_metric_category))='SHOW' THEN '1'\n"+
  "ELSE\n"+
  "'0'\n"+
  "END AS is_show,\n"+
  "CASE\n" +
  "WHEN UPPER(TRIM(final_dataset.program_metric_category))='SPORTS' THEN '1'\n"+
  "ELSE\n"+
  "'0'\n"+
  "END AS is_sports,\n"+
  "CASE\n" +
  "WHEN  UPPER(TRIM(final_dataset.program_metric_category))!='MOVIE' AND UPPER(TRIM(final_dataset.program_metric_category))!='SHOW' AND UPPER(TRIM(final_dataset.program_metric_category))!='SPORTS' AND UPPER(TRIM(final_dataset.program_metric_category))!='EPISODE' AND TRIM(final_dataset.program_metric_category)!='' AND UPPER(TRIM(final_dataset.program_metric_category))!='NULL' THEN '1'\n"+
  "ELSE\n"+
  "'0'\n"+
  "END AS is_other_program,\n"+
  "final_dataset.access_card_id,\n"+
  "'' AS mfr_serial_id,\n"+
  "final_dataset.device_id,\n"+
  "final_dataset.event_type,\n"+
  "'CLIENT_CHANNEL_TUNE' AS event_desc,\n"+
  "final_dataset.event_dt_utc,\n"+
  "final_dataset.event_start_time_utc,\n"+
  "from_unixtime(UNIX_TIMESTAMP(final_dataset.event_start_time_utc,\"yyyy-MM-dd'T'HH:mm:ss\")+COALESCE(final_dataset.leadvideototaltime,0)) AS event_end_time_utc,\n"+
  "final_dataset.event_duration,\n"+
  "final_dataset.event_dt_local,\n"+
  "final_dataset.event_start_time_local,\n"+
  "final_dataset.event_start_time_local_12hr,\n"+
  "from_unixtime(unix_timestamp(final_dataset.event_start_time_local) + COALESCE(leadvideototaltime,0),\"yyyy-MM-dd HH:mm:ss\") AS event_end_time_local,\n"+
  "from_unixtime(unix_timestamp(final_dataset.event_start_time_local) + COALESCE(leadvideototaltime,0),\"yyyy-MM-dd hh:mm:ss aa\") AS event_end_time_local_12hr,\n"+
  "final_dataset.event_category,\n"+
  "final_dataset.event_dt_utc AS program_watch_start_dt_utc,\n"+
  "final_dataset.event_start_time_utc AS program_watch_start_time_utc,\n"+
  "date_format(from_unixtime(UNIX_TIMESTAMP(final_dataset.event_start_time_utc,\"yyyy-MM-dd'T'HH:mm:ss\")+COALESCE(final_dataset.leadvideototaltime,0)),'yyyyMMdd') AS program_watch_end_dt_utc,\n"+
  "date_format(from_unixtime(UNIX_TIMESTAMP(final_dataset.event_start_time_local)+COALESCE(final_dataset.leadvideototaltime,0)),'yyyyMMdd') AS program_watch_end_dt_local,\n"+
  "from_unixtime(UNIX_TIMESTAMP(final_dataset.event_start_time_utc,\"yyyy-MM-dd'T'HH:mm:ss\")+COALESCE(final_dataset.leadvideototaltime,0),\"yyyy-MM-dd HH:mm:ss\") AS program_watch_end_time_utc,\n"+
  "final_dataset.leadvideototaltime AS program_watch_duration,\n"+
  "final_dataset.event_start_time_local AS program_watch_start_time_local,\n"+
  "final_dataset.event_start_time_local_12hr AS program_watch_start_time_local_12hr,\n"+
  "from_unixtime(unix_timestamp(final_dataset.event_start_time_local) + COALESCE(leadvideototaltime,0),\"yyyy-MM-dd HH:mm:ss\") AS program_watch_end_time_local,\n"+
  "from_unixtime(unix_timestamp(final_dataset.event_start_time_local) + COALESCE(leadvideototaltime,0),\"yyyy-MM-dd hh:mm:ss aa\") AS program_watch_end_time_local_12hr,\n"+
  "'1' AS event_count,\n"+
  "'1' AS content_count,\n"+
  "CASE\n" +
  "WHEN HOUR(event_start_time_local) between 2 and 5 and MINUTE(event_start_time_local) between 0 and 59 THEN 1\n"+
  "ELSE 0\n"+
  "END AS is_night,\n"+
  "CASE\n" +
  "WHEN HOUR(event_start_time_local) between 6 and 8 and MINUTE(event_start_time_local) between 0 and 59 THEN 1\n"+
  "ELSE 0\n"+
  "END AS is_morning,\n"+
  "CASE\n" +
  "WHEN HOUR(event_start_time_local) between 9 and 15 and MINUTE(event_start_time_local) between 0 and 59 THEN 1\n"+
  "ELSE 0\n"+
  "END AS is_day,\n"+
  "CASE\n" +
  "WHEN HOUR(event_start_time_local) between 16 and 18 and MINUTE(event_start_time_local) between 0 and 59 THEN 1\n"+
  "ELSE 0\n"+
  "END AS is_early_fringe,\n"+
  "CASE\n" +
  "WHEN HOUR(event_start_time_local) between 19 and 21 and MINUTE(event_start_time_local) between 0 and 59 THEN 1\n"+
  "ELSE 0\n"+
  "END AS is_early_prime,\n"+
  "CASE\n" +
  "WHEN HOUR(event_start_time_local) between 22 and 23 and MINUTE(event_start_time_local) between 0 and 59 THEN 1\n"+
  "ELSE 0\n"+
  "END AS is_late_prime,\n"+
  "CASE\n" +
  "WHEN HOUR(event_start_time_local) between 0 and 1 and MINUTE(event_start_time_local) between 0 and 59 THEN 1\n"+
  "ELSE 0\n"+
  "END AS is_late_fringe,\n"+
  "CASE\n" +
  "WHEN FROM_UNIXTIME(UNIX_TIMESTAMP(final_dataset.event_start_time_local,\"yyyy-MM-dd HH:mm:ss\"), 'u') >= 6 THEN 1\n"+
  "ELSE 0\n"+
  "END AS is_weekend,\n"+
  "CASE WHEN FROM_UNIXTIME(UNIX_TIMESTAMP(final_dataset.event_start_time_local,\"yyyy-MM-dd HH:mm:ss\"), 'u') >= 6 THEN 0\n"+
  "ELSE 1\n"+
  "END AS is_weekday,\n"+
  "FROM_UNIXTIME(UNIX_TIMESTAMP(final_dataset.event_start_time_local,\"yyyy-MM-dd HH:mm:ss\"), 'u') AS day_of_week,\n"+ 
  "'' as vho_clli_cd,\n"+
  "CONCAT(final_dataset.event_dt_utc,COALESCE(final_dataset.ref_channel_id,'')) AS TUNE_ID,\n"+
  "CASE\n" +
  "WHEN UPPER(TRIM(final_dataset.event_type))='LIVE' THEN 'Live'\n"+
  "WHEN UPPER(TRIM(final_dataset.event_type))='VOD' THEN 'VOD'\n"+
  "WHEN UPPER(TRIM(final_dataset.event_type))='NULL' THEN ''\n"+
  "WHEN TRIM(final_dataset.event_type)='' THEN ''\n"+
  "ELSE\n"+
  "'Other'\n"+
  "END  AS channel_tune_type,\n"+
  "final_dataset.major_channel_number AS channel_number,\n"+
  "'' AS media_desc,\n"+
  "'' AS external_station_id,\n"+
  "'' AS external_program_id,\n"+
  "'' AS dvr_station_id,\n"+
  "'' AS dvr_start_dt_utc,\n"+
  "'' AS dvr_start_dt_local,\n"+
  "'' AS dvr_start_time_utc,\n"+
  "'' AS dvr_start_time_local,\n"+
  "'' AS dvr_start_time_local_12hr,\n"+
  "final_dataset.airing_start_utc_timestamp AS program_air_start_time_utc,\n"+
  "final_dataset.airing_end_utc_timestamp AS program_air_end_time_utc,\n"+
  "FROM_UNIXTIME(UNIX_TIMESTAMP(final_dataset.airing_start_utc_timestamp, 'yyyy-MM-dd'), 'yyyyMMdd') AS program_air_start_dt_utc,\n"+
  "FROM_UNIXTIME(UNIX_TIMESTAMP(FROM_UTC_TIMESTAMP(final_dataset.airing_start_utc_timestamp,final_dataset.user_local_timezone), 'yyyy-MM-dd'), 'yyyyMMdd') AS program_air_start_dt_local,\n"+
  "FROM_UTC_TIMESTAMP(final_dataset.airing_start_utc_timestamp,final_dataset.user_local_timezone) AS program_air_start_time_local,\n"+
  "UNIX_TIMESTAMP(final_dataset.airing_end_utc_timestamp)-UNIX_TIMESTAMP(final_dataset.airing_start_utc_timestamp) AS program_air_duration,\n"+
  "FROM_UNIXTIME(UNIX_TIMESTAMP(final_dataset.original_air_dt,\"yyyy-MM-dd\"),\"yyyyMMdd\") AS original_air_dt,\n"+
  "final_dataset.is_live_program,\n"+
  "final_dataset.is_repeat_program,\n"+
  "final_dataset.is_series_premier,\n"+
  "final_dataset.is_series_final,\n"+
  "final_dataset.is_season_premier,\n"+
  "final_dataset.is_season_final,\n"+
  "FROM_UTC_TIMESTAMP(final_dataset.airing_end_utc_timestamp,final_dataset.user_local_timezone) AS program_air_end_time_local,\n"+
  "final_dataset.air_end_utc_dt AS program_air_end_utc_dt,\n"+
  "FROM_UNIXTIME(UNIX_TIMESTAMP(FROM_UTC_TIMESTAMP(final_dataset.airing_end_utc_timestamp,final_dataset.user_local_timezone), 'yyyy-MM-dd'), 'yyyyMMdd') AS program_air_end_dt_local,\n"+
  "'OMNITURE' AS source_system,\n" +
  "TO_UTC_TIMESTAMP(FROM_UNIXTIME(UNIX_TIMESTAMP()), '" +   LOC_TIME_ZONE + "') AS load_time,\n" +
  "final_dataset.viewing_platform,\n" +
  "final_dataset.device_type,\n"+
  "'' AS batch_id,\n" +
  "FROM_UNIXTIME(UNIX_TIMESTAMP(final_dataset.event_start_time_local,\"yyyy-MM-dd HH:mm:ss\"),'yyyyMMdd') AS program_watch_start_dt_local,\n"+
  "'ATT-OTT' AS business_line,\n" +
  "CAST(REGEXP_REPLACE(SUBSTR(TO_UTC_TIMESTAMP(FROM_UNIXTIME( UNIX_TIMESTAMP() ), " + "'" +  LOC_TIME_ZONE  +  "'),1,10), \"-\", \"\") AS INT) AS load_dt,\n" +
  "final_dataset.session_id,\n" +
  "final_dataset.stream_id,\n" +
  "final_dataset.device_ad_id,\n" +
  "final_dataset.account_id,\n" +
  "final_dataset.partner_profile_id,\n" +
  "final_dataset.customer_type,\n" +
  "final_dataset.tms_id,\n" +
  "final_dataset.video_access_type,\n" +
  "final_dataset.stream_type,\n" +
  "final_dataset.geo_city,\n" +
  "final_dataset.geo_country,\n" +
  "final_dataset.geo_dma,\n" +
  "final_dataset.geo_region,\n" + 
  "final_dataset.geo_zip,\n" +
  "final_dataset.geo_location,\n" +
  "final_dataset.user_local_timezone AS geo_local_timezone,\n" +
  "final_dataset.app_name,\n" +
  "final_dataset.server_date,\n" +
  "final_dataset.pg_content_id,\n" +
  "final_dataset.channel_cid,\n" +
  "TO_UTC_TIMESTAMP(FROM_UNIXTIME( UNIX_TIMESTAMP() )," + " '" +   LOC_TIME_ZONE  +  "') AS  EXCEPTION_INSERT_TIME,\n" +
  "CASE\n" +
  "WHEN TRIM(final_dataset.channel_cid)!='' AND UPPER(TRIM(final_dataset.channel_cid))!='NULL' AND UPPER(TRIM(final_dataset.event_type))='LIVE' AND final_dataset.chl_cid is null THEN 1\n" +
  "WHEN TRIM(final_dataset.pg_content_id)!='' AND UPPER(TRIM(final_dataset.pg_content_id))!='NULL' AND final_dataset.pgm_cid is null THEN 1\n" +
  "WHEN TRIM(final_dataset.pg_content_id)!='' AND UPPER(TRIM(final_dataset.pg_content_id))!='NULL' AND final_dataset.cw_airings_id is null THEN 1\n" +
  "ELSE\n" +
  "'0'\n" +
  "END AS exception_ind\n" +
  "from \n" +
  "final_clickstream_channel_program_schedule final_dataset"

  // Lazily defines the staged DataFrame; nothing runs until the write below triggers execution.
  val stage_df = hiveContxt.sql(final_table_query)
  
  // Keeping only a non-empty local start time drops every non-start row, since the first query
  // left that field empty for them. A start row whose timestamp failed to parse also has a null
  // value, which fails the comparison, so it is dropped too. One partition yields a single CSV
  // part file with a header. Overwrite mode replaces any earlier output at the target path.
  stage_df
  .filter("event_start_time_local!=''")
  .repartition(1)
  .write.mode("overwrite").format("csv")
  .option("header","true")
  .save("hdfs://hdfs-cluster.example/sandbox/sandbox900/dfw_spark_poc/EV_VIEWING_HISTORY_DFW_OMN_STG_SCH_TMP")

  }     
}
