-- jupiter area (mass e-mail campaigns): campaign definitions the schedule check picks up, test sends,
-- the mail deny list and AB tests; queries in conf/sql/jupiter.xml. A campaign's state (JOB_STATUS,
-- counts, SPOOL_CONF) is its TMS_CAMP_SCHD_INFO row (moon.sql), its targets TMS_EMAIL_LIST_<MM> (venus.sql).

-- one campaign: picked up when its TMS_CAMP_SCHD_INFO.JOB_STATUS is '00' and SEND_DATE has come.
-- SEND_STATE/SEND_TYPE choose the send task (MailSendingInstanceFactory map); CONTENT_ROOT 'DB' takes the
-- content from CONTENT_BODY, otherwise CONTENT is the content itself, a file:// path or an URL.
-- STOP_FLAG 'Y' stops a running send (QUERY_CHECK_STOP_FLAG). An HTML content (CONTENT_TYPE 'H') gets the open
-- tracking image with TRACKING_YN 'Y' and its links the click tracking with CLICK_YN 'Y'. REDENY_FLAG 'Y' with
-- MAIL_KIND 'A' (all mail) or 'B' (advertising) takes members who refused (TMS_DENY_LIST) out of the spool.
-- A push campaign (CHANNEL_TYPE PU): APP_GRP_KEY its app group (TMS_PUSH_APP_INFO), PUSH_TYPE MP push and in-app
-- message, OP push only, OM in-app message only, PUSH_TITLE and PUSH_MSG (${...} filled per member), M_TYPE CAMP
-- (AUTO: an auto campaign's test send).
-- SMS, LMS, MMS and Kakao: SMS_TYPE names the pool zone (SMS, LMS, MMS, KA), DONGBO_YN 'Y' its broadcast zone
-- (SMS, LMS); FROM_NUMBER the sender (a test send's from FROM_EMAIL), SUBJECT the LMS/MMS subject, the MMS
-- attachments MMS_ATTACH_CNT files MMS_ATTACH_PATH_n. MKT_YN 'Y' leaves out the list rows at MKT_FLAG 'N', and with
-- FATIGUE_FILTER_YN and FILTER_USE_YN 'Y' the members past the limits of the site's TMS_FATIGUE_INFO (SITE_ID).
CREATE TABLE IF NOT EXISTS TMS_CAMP_MSG_INFO (
	POST_ID        VARCHAR(30)   NOT NULL PRIMARY KEY,
	MAIL_ID        VARCHAR(30)   NOT NULL DEFAULT '',
	POST_NAME      VARCHAR(200)  NOT NULL DEFAULT '',
	USER_ID        VARCHAR(50)   NOT NULL DEFAULT '',
	SEND_TYPE      VARCHAR(10)   NOT NULL,
	SEND_STATE     VARCHAR(10)   NOT NULL,
	CHANNEL_TYPE   VARCHAR(2)    NOT NULL DEFAULT 'EM',
	SMS_TYPE       VARCHAR(4)    NOT NULL DEFAULT '',
	DONGBO_YN      CHAR(1)       NOT NULL DEFAULT 'N',
	LIST_TABLE     VARCHAR(50)   NOT NULL,
	SEND_DATE      DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP,
	QUE_CLOSE_DATE VARCHAR(8)    NOT NULL DEFAULT '',
	CONTENT_ROOT   VARCHAR(10)   NOT NULL DEFAULT 'WEB',
	CONTENT        VARCHAR(4000) NOT NULL DEFAULT '',
	CONTENT_BODY   MEDIUMTEXT,
	SERVER_ID      VARCHAR(50)   NOT NULL DEFAULT '',
	MAPPINGHEADER  VARCHAR(1000) NOT NULL DEFAULT 'TMS_M_TOKEN|TMS_M_ID|TMS_M_NAME|MAP1|MAP2|MAP3',
	RETURN_PATH    VARCHAR(200)  NOT NULL DEFAULT '',
	CONTENT_TYPE   CHAR(1)       NOT NULL DEFAULT 'T',
	TRACKING_YN    CHAR(1)       NOT NULL DEFAULT 'N',
	CLICK_YN       CHAR(1)       NOT NULL DEFAULT 'N',
	MAIL_KIND      CHAR(1)       NOT NULL DEFAULT '',
	REDENY_FLAG    CHAR(1)       NOT NULL DEFAULT 'N',
	FROM_NUMBER    VARCHAR(20)   NOT NULL DEFAULT '',
	FROM_EMAIL     VARCHAR(200)  NOT NULL DEFAULT '',
	SUBJECT        VARCHAR(200)  NOT NULL DEFAULT '',
	MMS_ATTACH_CNT INT           NOT NULL DEFAULT 0,
	MMS_ATTACH_PATH_1 VARCHAR(500) NOT NULL DEFAULT '',
	MMS_ATTACH_PATH_2 VARCHAR(500) NOT NULL DEFAULT '',
	MMS_ATTACH_PATH_3 VARCHAR(500) NOT NULL DEFAULT '',
	SITE_ID        VARCHAR(30)   NOT NULL DEFAULT '',
	MKT_YN         CHAR(1)       NOT NULL DEFAULT 'N',
	FATIGUE_FILTER_YN CHAR(1)    NOT NULL DEFAULT 'N',
	FILTER_USE_YN  CHAR(1)       NOT NULL DEFAULT 'N',
	STOP_FLAG      CHAR(1)       NOT NULL DEFAULT 'N',
	START_DATE     DATETIME,
	END_DATE       DATETIME,
	M_TYPE         VARCHAR(10)   NOT NULL DEFAULT 'CAMP',
	APP_GRP_KEY    VARCHAR(50)   NOT NULL DEFAULT '',
	PUSH_TYPE      VARCHAR(2)    NOT NULL DEFAULT 'MP',
	PUSH_TITLE     VARCHAR(200)  NOT NULL DEFAULT '',
	PUSH_MSG       VARCHAR(4000) NOT NULL DEFAULT ''
);

-- test sends of a campaign to the addresses of SEND_LIST ("a@x:b@y"); STATUS 00 new, -- taken,
-- 30 sending, 40 done, 41 failed; SEND_STATE TEST (test) or WFTEST (work-flow test)
CREATE TABLE IF NOT EXISTS TMS_EMAIL_TEST (
	SEQ        BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
	POST_ID    VARCHAR(30)   NOT NULL,
	SEND_TYPE  VARCHAR(10)   NOT NULL,
	SEND_STATE VARCHAR(10)   NOT NULL DEFAULT 'TEST',
	SEND_LIST  VARCHAR(2000) NOT NULL DEFAULT '',
	TEST_QUERY TEXT,
	STATUS     VARCHAR(4)    NOT NULL DEFAULT '00',
	REQ_DATE   DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- addresses that refused all mail (DenyFilterTask, deny.filter.check=Y)
CREATE TABLE IF NOT EXISTS TMS_DENY_EMAIL (
	EMAIL    VARCHAR(200) NOT NULL PRIMARY KEY,
	REG_DATE DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- AB tests: the main campaign POST_ID is sent with the variant (AB_ID A, B, ...) that won by opens
-- (AB_TEST_PRIORTY O) or clicks (C) once every variant's send has ended (JOB_STATUS 40) and DECIDE_DATE has come;
-- the variant row AB_ID 'RS' is the result send (AB_POST_ID = the main campaign), which AB_TYPE T sends at once
-- when the winner is registered
CREATE TABLE IF NOT EXISTS TMS_AB_TEST_INFO (
	POST_ID         VARCHAR(30) NOT NULL PRIMARY KEY,
	AB_TEST_PRIORTY CHAR(1)     NOT NULL DEFAULT 'O',
	DECIDE_DATE     DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
	AB_TYPE         CHAR(1)     NOT NULL DEFAULT '',
	REG_FLAG        CHAR(1)     NOT NULL DEFAULT 'N',
	WIN_POST_ID     VARCHAR(30),
	WIN_AB_ID       VARCHAR(2)
);
CREATE TABLE IF NOT EXISTS TMS_AB_TEST_VARIANT (
	POST_ID    VARCHAR(30) NOT NULL,
	AB_ID      VARCHAR(2)  NOT NULL,
	AB_POST_ID VARCHAR(30) NOT NULL,
	PRIMARY KEY (POST_ID, AB_ID)
);
