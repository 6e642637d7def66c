-- Two schemas for the README example: a template and a deployed database that differs from it.
DROP SCHEMA IF EXISTS example_template CASCADE;
DROP SCHEMA IF EXISTS example_deployed CASCADE;
CREATE SCHEMA example_template;
CREATE SCHEMA example_deployed;

CREATE TABLE example_template.t_order (fid int8 NOT NULL, fnumber varchar(50) NOT NULL DEFAULT ' ',
    fqty numeric(23,10) DEFAULT 0, fdate timestamp, CONSTRAINT pk_order PRIMARY KEY (fid));
CREATE INDEX idx_order_number ON example_template.t_order (fnumber);
CREATE TABLE example_template.t_customer (fid int8 NOT NULL, fname varchar(100), CONSTRAINT pk_customer PRIMARY KEY (fid));

CREATE TABLE example_deployed.t_order (fid int8 NOT NULL, fnumber varchar(30) NOT NULL DEFAULT ' ',
    fqty numeric(18,2) DEFAULT 0, fold int4, CONSTRAINT pk_order PRIMARY KEY (fid));
CREATE TABLE example_deployed.t_log (fid int4);
