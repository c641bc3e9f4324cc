-- system area: tables of pluto.common.task.SystemCheckTask (queries in conf/sql/system.xml)

-- one row per engine (daemon); *_DELETE_CYCLE (days) is set by the operator for each
-- "<k>.filePath" folder of SystemCheckTask's config (k with '.' -> '_'), *_DATA holds the
-- bytes of files older than that cycle
CREATE TABLE IF NOT EXISTS TMS_SYSTEM_DAEMON_INFO (
	SERVER_ID               VARCHAR(50)  NOT NULL,
	DAEMON_ID               VARCHAR(50)  NOT NULL,
	DAEMON_NAME             VARCHAR(100),
	DAEMON_TYPE1            VARCHAR(10),
	DAEMON_TYPE2            VARCHAR(10),
	DAEMON_LOG_DELETE_CYCLE INT          NOT NULL DEFAULT 30,
	DAEMON_LOG_DATA         BIGINT       NOT NULL DEFAULT 0,
	TOTAL_DATA              BIGINT       NOT NULL DEFAULT 0,
	REG_DATE                DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
	UPDATE_DATE             DATETIME,
	PRIMARY KEY (SERVER_ID, DAEMON_ID)
);

-- one row per server (analysis.type=server): disk in MB, DB figure in MB
CREATE TABLE IF NOT EXISTS TMS_SYSTEM_SERVER_INFO (
	SERVER_ID    VARCHAR(50)  NOT NULL,
	SERVER_NAME  VARCHAR(100),
	HDD_PATH     VARCHAR(255),
	MAX_HDD      BIGINT,
	WARNING_HDD  DOUBLE,
	CURRENT_HDD  BIGINT,
	MAX_DB       DOUBLE,
	WARNING_DB   DOUBLE,
	CURRENT_DB   BIGINT,
	REG_DATE     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
	UPDATE_DATE  DATETIME,
	PRIMARY KEY (SERVER_ID)
);
