INSERT INTO T_PERM_ROLE (FID, FENABLE) VALUES ('R1', '1'), ('R2', '1'), ('R3', '0');
INSERT INTO T_PERM_ROLEPERM (FID, FROLEID) VALUES ('P1', 'R1'), ('P2', 'R2'), ('P3', 'R3');
INSERT INTO T_PERM_ROLEPERMDETIAL (FID, FROLEID, FBIZAPPID, FENTITYTYPEID, FPERMITEMID) VALUES
  ('P1', 'R1', 'HRPI', 'hrpi_empposorgrel', '47150e89000000ac'),
  ('P1', 'R1', 'HRPI', 'hrpi_empposorgrel', '4715a0df000000ac'),
  ('P2', 'R2', 'HRPI', 'hrpi_empposorgrel', '47150e89000000ac'),
  ('P3', 'R3', 'HRPI', 'hrpi_empposorgrel', '47150e89000000ac');
