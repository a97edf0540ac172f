-- A small EMR database for the example app and the tests: visits (YZ01_JZXX) and their child tables.
CREATE DATABASE IF NOT EXISTS bratabex_sample;
USE bratabex_sample;

DROP TABLE IF EXISTS YZ01_JZXX, YZ02_ZD, YZ03_YZ, YZ04_YZMX, YZ05_JYBG, YZ06_JCBG, YZ07_HL;

-- visits: JZLSH visit id, JZKSSJ start time, YLJGDM hospital (an id, or a code)
CREATE TABLE YZ01_JZXX (JZLSH INT PRIMARY KEY, JZKSSJ DATETIME, YLJGDM VARCHAR(20), HZXM VARCHAR(50));
INSERT INTO YZ01_JZXX VALUES (1, '2021-03-01 08:30:00', '101', 'Zhang San'), (2, '2019-05-02 09:00:00', '102', 'Li Si'),
    (3, '2022-07-03 10:15:00', 'HOSP_A', 'Wang Wu');

-- diagnoses: visit 2 has none
CREATE TABLE YZ02_ZD (ZDID INT PRIMARY KEY, JZLSH INT, ZDMC VARCHAR(50));
INSERT INTO YZ02_ZD VALUES (1, 1, 'hypertension'), (2, 1, 'diabetes'), (3, 3, 'fracture');

-- orders and their items
CREATE TABLE YZ03_YZ (YZID INT PRIMARY KEY, JZLSH INT, YZMC VARCHAR(50));
INSERT INTO YZ03_YZ VALUES (1, 1, 'blood test'), (2, 1, 'x-ray');
CREATE TABLE YZ04_YZMX (MXID INT PRIMARY KEY, YZID INT, JZLSH INT, MXMC VARCHAR(50));
INSERT INTO YZ04_YZMX VALUES (1, 1, 1, 'glucose'), (2, 1, 1, 'lipids'), (3, 2, 1, 'chest');

-- lab reports, exam reports and nursing records
CREATE TABLE YZ05_JYBG (BGID INT PRIMARY KEY, JZLSH INT, BGMC VARCHAR(50));
INSERT INTO YZ05_JYBG VALUES (1, 1, 'glucose 6.1 mmol/L');
CREATE TABLE YZ06_JCBG (BGID INT PRIMARY KEY, JZLSH INT, BGMC VARCHAR(50));
INSERT INTO YZ06_JCBG VALUES (1, 1, 'chest clear');
CREATE TABLE YZ07_HL (HLID INT PRIMARY KEY, JZLSH INT, HLNR VARCHAR(50));
INSERT INTO YZ07_HL VALUES (1, 1, 'temperature 36.8');
