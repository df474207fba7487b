INSERT INTO T_PERM_ROLE (FID, FENABLE) VALUES ('R1', '1'), ('R2', '1'), ('R3', '0');
INSERT INTO T_PERM_ROLEPERM (FID, FROLEID) VALUES ('P1', 'R1'), ('P2', 'R2'), ('P3', 'R3');
INSERT INTO T_PERM_ROLEPERMDETIAL (FID, FROLEID, FBIZAPPID, FENTITYTYPEID, FPERMITEMID) VALUES
  ('P1', 'R1', 'HRPI', 'hrpi_empposorgrel', '47150e89000000ac'),
  ('P1', 'R1', 'HRPI', 'hrpi_empposorgrel', '4715a0df000000ac'),
  ('P2', 'R2', 'HRPI', 'hrpi_empposorgrel', '47150e89000000ac'),
  ('P3', 'R3', 'HRPI', 'hrpi_empposorgrel', '47150e89000000ac');
INSERT INTO T_HRCS_DATARULE (FID, FENTITYNUM, FRULE, FENABLE) VALUES
  (1, 'hrpi_empposorgrel', '{"filterRow": [{"fieldName": "isprimary", "compareType": "=", "value": [{"value": "1"}]}]}', '1'),
  (2, 'hrpi_empposorgrel', '{"filterRow": [{"fieldName": "laborreltype.number", "compareType": "in", "value": [{"value": "FT"}, {"value": "PT"}]}]}', '1'),
  (3, 'hrpi_empposorgrel', '{"filterRow": [{"fieldName": "number", "compareType": "like", "value": [{"value": "E%"}]}]}', '1'),
  (4, 'haos_adminorghr', '{"filterRow": [{"fieldName": "enable", "compareType": "=", "value": [{"value": "1"}]}]}', '1'),
  (5, 'haos_adminorghr', '{"filterRow": [{"fieldName": "number", "compareType": "like", "value": [{"value": "S%"}]}]}', '0');
INSERT INTO T_HRCS_ROLEDATARULE (FID, FROLEID, FAPPID, FENTITYTYPEID) VALUES
  (11, 'R1', 'HRPI', 'hrpi_empposorgrel'), (12, 'R2', 'HRPI', 'hrpi_empposorgrel');
INSERT INTO T_HRCS_ROLEDATARULEENTRY (FID, FPERMITEMID, FDATARULEID) VALUES
  (11, '47150e89000000ac', 1), (12, '47150e89000000ac', 2);
INSERT INTO T_HRCS_ROLEBDRULEENTRY (FID, FPROPKEY, FDATARULEID) VALUES (11, 'adminorg', 4), (12, 'adminorg', 5);
INSERT INTO T_HRCS_USERROLERELAT (FID, FROLEID, FUSERID) VALUES (101, 'R1', 11), (102, 'R2', 11), (103, 'R1', 12), (104, 'R2', 13);
INSERT INTO T_HRCS_USERDATARULE (FID, FUSERROLEREALTID, FAPPID, FENTITYTYPEID) VALUES (21, 102, 'HRPI', 'hrpi_empposorgrel');
INSERT INTO T_HRCS_USERDATARULEENTRY (FID, FPERMITEMID, FDATARULEID) VALUES (21, '47150e89000000ac', 3);
