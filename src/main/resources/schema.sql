-- Tables that the project's own SQL reads and writes, with the columns it uses.
CREATE TABLE T_HRCS_MSGPUBLISHER (
    FID BIGINT NOT NULL PRIMARY KEY,
    FSUBSTATUS CHAR(1) DEFAULT '0'
);

CREATE TABLE T_HRCS_MSGSUBSCRIBER (
    FID BIGINT NOT NULL PRIMARY KEY,
    FMSGPUBLISHERID BIGINT,
    FSUBSTATUS CHAR(1) DEFAULT '0'
);

-- Function permission details of roles (the platform's permission tables, read by the permission checks).
CREATE TABLE T_PERM_ROLEPERMDETIAL (
    FID VARCHAR(36),
    FROLEID VARCHAR(36),
    FBIZAPPID VARCHAR(36),
    FENTITYTYPEID VARCHAR(80),
    FPERMITEMID VARCHAR(36)
);
