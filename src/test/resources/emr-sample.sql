-- A small EMR database for the example app and the tests: visits (YZ01_JZXX) and their child tables.
CREATE DATABASE IF NOT EXISTS bratabex_sample;
USE bratabex_sample;

DROP TABLE IF EXISTS YZ01_JZXX, YZ02_ZD, YZ03_YZ, YZ04_YZMX, YZ05_JYBG, YZ06_JCBG, YZ07_HL, t_hospital, t_province, t_city,
    t_area, t_hospital_permission_rel, org_info, sys_user, im_record;

-- visits: the hospital is an id, or a code
CREATE TABLE YZ01_JZXX (JZLSH INT PRIMARY KEY COMMENT '就诊流水号', JZKSSJ DATETIME COMMENT '就诊开始时间',
    YLJGDM VARCHAR(20) COMMENT '医疗机构代码', HZXM VARCHAR(50) COMMENT '患者姓名') COMMENT '就诊信息';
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

-- hospitals, their regions and permissions (13: the secondary product)
CREATE TABLE t_hospital (hospital_id INT PRIMARY KEY, fid INT, lat VARCHAR(20), lng VARCHAR(20),
    hospital_name VARCHAR(50) COMMENT '医院名称', control_level INT, hospital_type INT, is_enable_new_product TINYINT,
    hospital_level_id INT, service_start_time DATETIME, service_end_time DATETIME, province_id INT, city_id INT,
    area_id INT) COMMENT '医院';
INSERT INTO t_hospital VALUES (1, 0, '30.27', '120.15', 'Old Hospital', 1, 1, 0, 3, NULL, NULL, 1, 1, 1),
    (2, 1, '30.25', '120.14', 'City Hospital', 2, 1, 1, 3, '2025-01-01 00:00:00', '2027-01-01 00:00:00', 1, 1, 1),
    (3, 1, NULL, NULL, 'Town Clinic', 3, 2, 0, 1, NULL, NULL, NULL, NULL, NULL),
    (4, 1, NULL, NULL, 'Rural Clinic', 3, 2, 0, 1, NULL, NULL, 1, NULL, NULL);
CREATE TABLE t_province (province_id INT PRIMARY KEY, fullname VARCHAR(50), adcode VARCHAR(10));
INSERT INTO t_province VALUES (1, 'Zhejiang', '330000');
CREATE TABLE t_city (city_id INT PRIMARY KEY, fullname VARCHAR(50), adcode VARCHAR(10));
INSERT INTO t_city VALUES (1, 'Hangzhou', '330100');
CREATE TABLE t_area (area_id INT PRIMARY KEY, fullname VARCHAR(50), adcode VARCHAR(10));
INSERT INTO t_area VALUES (1, 'Xihu', '330106');
CREATE TABLE t_hospital_permission_rel (id INT PRIMARY KEY, hospital_id INT, hospital_permission_id INT, state INT);
INSERT INTO t_hospital_permission_rel VALUES (1, 1, 13, 0), (2, 2, 13, 0), (3, 3, 13, 1), (4, 4, 12, 0);
CREATE TABLE org_info (org_id INT PRIMARY KEY, trauma_union_flag INT);
INSERT INTO org_info VALUES (2, 1), (3, 0), (4, 0);

-- doctors
CREATE TABLE sys_user (user_id BIGINT PRIMARY KEY, nick_name VARCHAR(50), phone_number VARCHAR(20));
INSERT INTO sys_user VALUES (1, 'Dr. Zhao', '13800000001'), (2, 'Dr. Qian', '13800000002'), (3, 'Dr. Sun', '13800000003');

-- IM records
CREATE TABLE im_record (id BIGINT PRIMARY KEY, update_time DATETIME, hospital_id INT, base_id VARCHAR(20));
INSERT INTO im_record VALUES (1, '2026-01-01 10:00:00', 2, 'b1'), (2, '2026-01-02 10:00:00', 2, 'b2'),
    (3, '2026-01-03 10:00:00', 3, 'b3'), (4, '2026-01-02 12:00:00', 4, 'b4');
