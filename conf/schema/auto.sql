-- auto area (jupiter.auto, RealTimeCheckTask, personal resend): realtime messages, the target queries of
-- realtime messages and auto campaigns, the daily auto schedules the list makers create, personal resend
-- work rows; queries in conf/sql/auto.xml. Send lists are venus' TMS_EMAIL_LIST_<MM> / TMS_SMS_LIST_<MM>.

-- realtime messages: CYCLE_TYPE 05 search (the message's queries pick the targets from a customer
-- database), 06 input (the caller puts the targets into the send list of today's schedule).
-- THREAD_STATUS: the progress of its running send, A0 start .. F0 finished ('' never run). A push message
-- (CHANNEL_TYPE PU, the realtime push engine) has its app group, PUSH_TYPE, PUSH_TITLE and PUSH_MSG as a push
-- campaign has them (TMS_CAMP_MSG_INFO).
-- CHANNEL_TYPE EM is the start config's, SM the SMS realtime engine's (SMS_TYPE its zone, FROM_NUMBER the sender)
CREATE TABLE IF NOT EXISTS TMS_AUTO_MSG_INFO (
	MSG_TYPE          VARCHAR(10)  NOT NULL,
	MSG_TYPE_SEQ      VARCHAR(10)  NOT NULL,
	MSG_NAME          VARCHAR(200) NOT NULL DEFAULT '',
	CYCLE_TYPE        CHAR(2)      NOT NULL,
	CHANNEL_TYPE      VARCHAR(2)   NOT NULL DEFAULT 'EM',
	SMS_TYPE          VARCHAR(4)   NOT NULL DEFAULT '',
	FROM_NUMBER       VARCHAR(20)  NOT NULL DEFAULT '',
	USE_YN            CHAR(1)      NOT NULL DEFAULT 'Y',
	THREAD_STATUS     VARCHAR(2)   NOT NULL DEFAULT '',
	THREAD_DATE       DATETIME,
	SITE_ID           VARCHAR(30)  NOT NULL DEFAULT '',
	SERVER_ID         VARCHAR(50)  NOT NULL DEFAULT '',
	MKT_YN            CHAR(1)      NOT NULL DEFAULT 'N',
	FATIGUE_FILTER_YN CHAR(1)      NOT NULL DEFAULT 'N',
	FILTER_USE_YN     CHAR(1)      NOT NULL DEFAULT 'N',
	RETURN_PATH       VARCHAR(200) NOT NULL DEFAULT '',
	CONTENT           MEDIUMTEXT   NOT NULL,
	MODIFY_FLAG       CHAR(1)      NOT NULL DEFAULT 'N',
	ERROR_CNT         INT          NOT NULL DEFAULT 0,
	APP_GRP_KEY       VARCHAR(50)  NOT NULL DEFAULT '',
	PUSH_TYPE         VARCHAR(2)   NOT NULL DEFAULT 'MP',
	PUSH_TITLE        VARCHAR(200) NOT NULL DEFAULT '',
	PUSH_MSG          VARCHAR(4000) NOT NULL DEFAULT '',
	PRIMARY KEY (MSG_TYPE, MSG_TYPE_SEQ)
);

-- target queries (BasicListMaker) of an auto campaign (POST_ID) or a realtime message (MSG_TYPE,
-- MSG_TYPE_SEQ). QUERY_TYPE 10 list (exactly one), 20 mapping, 25 blob mapping, 30 loop, 40 post-update,
-- 50 query mapping. CONNECT_IP is the JDBC URL of the customer database, CONNECT_PWD its password
-- encrypted with member.info.encrypt.key (HumusonEncryptor)
CREATE TABLE IF NOT EXISTS TMS_AUTO_QUERY_INFO (
	POST_ID        VARCHAR(30)  NOT NULL DEFAULT '',
	MSG_TYPE       VARCHAR(10)  NOT NULL DEFAULT '',
	MSG_TYPE_SEQ   VARCHAR(10)  NOT NULL DEFAULT '',
	QUERY_SEQ      INT          NOT NULL,
	QUERY_TYPE     CHAR(2)      NOT NULL,
	CONNECT_DRIVER VARCHAR(100) NOT NULL,
	CONNECT_IP     VARCHAR(300) NOT NULL,
	CONNECT_ID     VARCHAR(100) NOT NULL,
	CONNECT_PWD    VARCHAR(300) NOT NULL,
	BASE_CHARSET   VARCHAR(20)  NOT NULL DEFAULT '',
	IN_CHARSET     VARCHAR(20)  NOT NULL DEFAULT '',
	OUT_CHARSET    VARCHAR(20)  NOT NULL DEFAULT '',
	ENCRYPT_YN     CHAR(1)      NOT NULL DEFAULT 'N',
	APPEND_NULL    CHAR(1)      NOT NULL DEFAULT 'N',
	QUERY_SELECT   TEXT         NOT NULL,
	LAST_RUN_DATE  DATETIME,
	PRIMARY KEY (POST_ID, MSG_TYPE, MSG_TYPE_SEQ, QUERY_SEQ)
);

-- auto schedules (POST_ID = WORKDAY_SEQNO): one a day per realtime message and mapping header (made by
-- the realtime list makers), or an auto campaign's (a campaign of its own id, SEND_TYPE C: POST_ID that id);
-- their counts are TMS_AUTO_SCHD_INFO's (moon.sql)
CREATE TABLE IF NOT EXISTS TMS_AUTO_SCHEDULE (
	POST_ID       VARCHAR(30)   NOT NULL,
	WORKDAY       VARCHAR(8)    NOT NULL,
	SEQNO         INT           NOT NULL,
	MSG_TYPE      VARCHAR(10)   NOT NULL DEFAULT '',
	MSG_TYPE_SEQ  VARCHAR(10)   NOT NULL DEFAULT '',
	CHANNEL_TYPE  VARCHAR(2)    NOT NULL DEFAULT 'EM',
	LIST_TABLE    VARCHAR(50)   NOT NULL,
	MAPPINGHEADER VARCHAR(2000) NOT NULL DEFAULT '',
	TARGET_CNT    INT           NOT NULL DEFAULT 0,
	FILTER_CNT    INT           NOT NULL DEFAULT 0,
	ERROR_CNT     INT           NOT NULL DEFAULT 0,
	CONTENT_CONF  VARCHAR(500)  NOT NULL DEFAULT '',
	LIST_END_DATE DATETIME,
	REG_DATE      DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (POST_ID),
	UNIQUE KEY UK_AUTO_SCHEDULE (WORKDAY, SEQNO)
);

-- personal resends to do: the list rows of POST_ID with SEND_STATUS 'P' in the tables of
-- TMS_RESEND_TABLE_INFO, spooled by the spool task SEND_STATE/SEND_TYPE names and sent by the resend task of
-- CHANNEL_TYPE (EM mail, SM the SMS_TYPE zone, '' for the campaign's, DONGBO_YN Y its broadcast zone; PU push).
-- WORK_STATUS: W waiting, S sending, Y done, E failed
CREATE TABLE IF NOT EXISTS TMS_PERSONAL_RESEND_WORK (
	WORK_SEQ     BIGINT       NOT NULL AUTO_INCREMENT,
	POST_ID      VARCHAR(30)  NOT NULL,
	SEND_STATE   VARCHAR(20)  NOT NULL,
	SEND_TYPE    VARCHAR(10)  NOT NULL,
	CHANNEL_TYPE VARCHAR(2)   NOT NULL DEFAULT 'EM',
	WORKDAY      VARCHAR(8)   NOT NULL DEFAULT '',
	SEQNO        VARCHAR(10)  NOT NULL DEFAULT '',
	LIST_TABLE   VARCHAR(50)  NOT NULL,
	SMS_TYPE     VARCHAR(4)   NOT NULL DEFAULT '',
	DONGBO_YN    CHAR(1)      NOT NULL DEFAULT 'N',
	WORK_STATUS  CHAR(1)      NOT NULL DEFAULT 'W',
	SUCCESS_CNT  INT          NOT NULL DEFAULT 0,
	FAIL_CNT     INT          NOT NULL DEFAULT 0,
	REG_DATE     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (WORK_SEQ)
);
