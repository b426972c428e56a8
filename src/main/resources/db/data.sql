-- 系统服务维护的基础数据：租户 1 的机构与输液单用到的字典（已存在的不变）
INSERT IGNORE INTO sys_hospital (id, name) VALUES (1, '门诊示例医院');

INSERT IGNORE INTO sys_dict_value (tenant_id, type, value, label, description) VALUES
(1, 'we_medicine_usage', '1', '静脉滴注', NULL),
(1, 'we_medicine_usage', '2', '静脉注射', NULL),
(1, 'usage_unit', 'ml', '毫升', NULL),
(1, 'usage_unit', 'mg', '毫克', NULL),
(1, 'usage_unit', 'g', '克', NULL),
(1, 'we_medicine_frequency', 'qd', '每日一次', '1'),
(1, 'we_medicine_frequency', 'bid', '每日两次', '2'),
(1, 'we_medicine_frequency', 'qod', '隔日一次', '0.5');

-- 租户 1 的药品及分类（1、普通药品，2、抗菌药物，3、精神药品），与 stubs/data.json 的药品一致
INSERT IGNORE INTO sys_drug (id, tenant_id, drug_name, classification_id) VALUES
('1001', 1, '阿莫西林胶囊', 2),
('1002', 1, '布洛芬缓释胶囊', 1),
('1003', 1, '0.9%氯化钠注射液', 1),
('1004', 1, '注射用头孢曲松钠', 2),
('1005', 1, '盐酸曲马多片', 3),
('2001', 1, '板蓝根颗粒', 1),
('3001', 1, '黄芪', 1);

-- 保存处方时须填写处方来源医院的药品分类；代煎推送所带的医院密钥
INSERT IGNORE INTO sys_param (tenant_id, param_name, param_value) VALUES
(1, 'check_drug_type', '[{"classificationId":3,"classificationName":"精神药品"}]'),
(1, 'tst_hospital_key', 'TST360100001');

-- 租户 1 的门诊类别与挂号费；316680 为极速开方挂免费号所用
INSERT IGNORE INTO out_outpatient_type (tenant_id, outpatient_type, outpatient_type_name, reg_fee, reg_item_hs_code) VALUES
(1, '316678', '普通门诊', 10.00, '110200001'),
(1, '316679', '专家门诊', 20.00, '110200003'),
(1, '316680', '免费门诊（0元）', 0.00, '110200001');
