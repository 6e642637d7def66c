-- Stand-in, not the real thing: the data dictionary views of Oracle, DM, OceanBase (Oracle mode)
-- and YasDB, none of which can run here, as plain PostgreSQL tables in the current schema. They
-- hold only the columns that OracleMetaManager, DMMetaManager, OceanBaseMetaManager and
-- YasDBMetaManager select, join, filter and sort on. Fill them with rows that describe a schema,
-- then point a CommandContext of the server's DBType at this schema with a jdbc:postgresql URL
-- (?currentSchema=...): the readers' own SQL runs on them unchanged.

CREATE TABLE USER_TABLES (
    TABLE_NAME VARCHAR(128) NOT NULL
);

CREATE TABLE USER_TAB_COLUMNS (
    TABLE_NAME VARCHAR(128) NOT NULL,
    COLUMN_NAME VARCHAR(128) NOT NULL,
    DATA_TYPE VARCHAR(128) NOT NULL,
    DATA_LENGTH INTEGER NOT NULL,
    CHAR_LENGTH INTEGER,
    DATA_PRECISION INTEGER,
    DATA_SCALE INTEGER,
    NULLABLE VARCHAR(1) NOT NULL,
    DATA_DEFAULT TEXT,
    COLUMN_ID INTEGER NOT NULL
);

-- USER_TAB_COLUMNS together with the hidden columns, such as those behind descending index columns.
CREATE TABLE USER_TAB_COLS (
    TABLE_NAME VARCHAR(128) NOT NULL,
    COLUMN_NAME VARCHAR(128) NOT NULL,
    DATA_DEFAULT TEXT
);

-- Not read: it holds the comments of every schema the user can read, so a test can check that the
-- readers take only their own schema's from USER_COL_COMMENTS.
CREATE TABLE ALL_COL_COMMENTS (
    TABLE_NAME VARCHAR(128) NOT NULL,
    COLUMN_NAME VARCHAR(128) NOT NULL,
    COMMENTS VARCHAR(4000)
);

CREATE TABLE USER_COL_COMMENTS (
    TABLE_NAME VARCHAR(128) NOT NULL,
    COLUMN_NAME VARCHAR(128) NOT NULL,
    COMMENTS VARCHAR(4000)
);

CREATE TABLE USER_INDEXES (
    INDEX_NAME VARCHAR(128) NOT NULL,
    TABLE_NAME VARCHAR(128) NOT NULL,
    INDEX_TYPE VARCHAR(27),
    UNIQUENESS VARCHAR(9)
);

CREATE TABLE USER_IND_COLUMNS (
    INDEX_NAME VARCHAR(128) NOT NULL,
    TABLE_NAME VARCHAR(128) NOT NULL,
    COLUMN_NAME VARCHAR(4000) NOT NULL,
    COLUMN_POSITION INTEGER NOT NULL,
    DESCEND VARCHAR(4)
);

CREATE TABLE USER_CONSTRAINTS (
    CONSTRAINT_NAME VARCHAR(128) NOT NULL,
    CONSTRAINT_TYPE VARCHAR(1) NOT NULL
);

CREATE TABLE USER_CONS_COLUMNS (
    CONSTRAINT_NAME VARCHAR(128) NOT NULL,
    TABLE_NAME VARCHAR(128) NOT NULL,
    COLUMN_NAME VARCHAR(4000) NOT NULL,
    POSITION INTEGER
);
