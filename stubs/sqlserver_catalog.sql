-- Stand-in, not the real thing: the SQL Server catalog that SqlServerMetaManager reads (the
-- server can't run here), as a PostgreSQL schema named sys: the catalog views it joins, with only
-- the columns it selects, joins, filters and sorts on (sys.columns also keeps precision and scale,
-- which COLUMNPROPERTY reads), syscomments, and a COLUMNPROPERTY function that works out PRECISION
-- and SCALE from the column's row as the server does. Fill the tables with rows that describe a
-- schema, then point a CommandContext of DBType.SQLServer at it with a jdbc:postgresql URL ending
-- in ?currentSchema=sys: the reader's own SQL runs on it unchanged.

CREATE SCHEMA IF NOT EXISTS sys;

CREATE TABLE sys.objects (
    object_id INTEGER NOT NULL,
    name VARCHAR(128) NOT NULL,
    type CHAR(2) NOT NULL
);

CREATE TABLE sys.tables (
    object_id INTEGER NOT NULL,
    name VARCHAR(128) NOT NULL
);

CREATE TABLE sys.types (
    user_type_id INTEGER NOT NULL,
    name VARCHAR(128) NOT NULL
);

CREATE TABLE sys.columns (
    object_id INTEGER NOT NULL,
    name VARCHAR(128) NOT NULL,
    column_id INTEGER NOT NULL,
    user_type_id INTEGER NOT NULL,
    max_length SMALLINT NOT NULL,
    "precision" SMALLINT NOT NULL,
    scale SMALLINT NOT NULL,
    is_nullable BOOLEAN NOT NULL,
    default_object_id INTEGER NOT NULL
);

-- The text of each default constraint, by the constraint's object id.
CREATE TABLE sys.syscomments (
    id INTEGER NOT NULL,
    text VARCHAR(4000)
);

CREATE TABLE sys.extended_properties (
    class SMALLINT NOT NULL,
    major_id INTEGER NOT NULL,
    minor_id INTEGER NOT NULL,
    value TEXT
);

-- type: 1 clustered, 2 nonclustered.
CREATE TABLE sys.indexes (
    object_id INTEGER NOT NULL,
    index_id INTEGER NOT NULL,
    name VARCHAR(128),
    type SMALLINT NOT NULL,
    is_unique BOOLEAN NOT NULL,
    is_primary_key BOOLEAN NOT NULL
);

CREATE TABLE sys.index_columns (
    object_id INTEGER NOT NULL,
    index_id INTEGER NOT NULL,
    index_column_id INTEGER NOT NULL,
    column_id INTEGER NOT NULL,
    is_descending_key BOOLEAN NOT NULL,
    is_included_column BOOLEAN NOT NULL
);

-- PRECISION: a character or binary column's length (in characters for nchar and nvarchar, -1 for
-- (max)), else the column's precision. SCALE: the column's scale for a type that has a precision,
-- else null.
CREATE FUNCTION sys.COLUMNPROPERTY(p_object_id INTEGER, p_column TEXT, p_property TEXT) RETURNS INTEGER AS $$
    SELECT CASE upper(p_property)
        WHEN 'PRECISION' THEN CASE
            WHEN t.name IN ('nchar', 'nvarchar') AND c.max_length > 0 THEN c.max_length / 2
            WHEN t.name IN ('char', 'varchar', 'binary', 'varbinary', 'nchar', 'nvarchar') THEN c.max_length
            ELSE c."precision" END
        WHEN 'SCALE' THEN CASE WHEN c."precision" > 0 THEN c.scale END
        END
      FROM sys.columns c INNER JOIN sys.types t ON c.user_type_id = t.user_type_id
     WHERE c.object_id = p_object_id AND c.name = p_column
$$ LANGUAGE SQL STABLE;
