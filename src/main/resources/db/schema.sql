-- 门诊服务的表；启动时执行，已存在的表不变

-- 机构（系统服务维护，id 即租户ID）
CREATE TABLE IF NOT EXISTS sys_hospital (
    id INT PRIMARY KEY,
    name VARCHAR(100) NOT NULL
) DEFAULT CHARSET = utf8mb4;

-- 字典值（系统服务维护）
CREATE TABLE IF NOT EXISTS sys_dict_value (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT NOT NULL,
    type VARCHAR(64) NOT NULL,
    value VARCHAR(64) NOT NULL,
    label VARCHAR(100) NOT NULL,
    description VARCHAR(255),
    UNIQUE KEY uk_dict (tenant_id, type, value)
) DEFAULT CHARSET = utf8mb4;

-- 门诊挂号（就诊）记录
CREATE TABLE IF NOT EXISTS out_admission (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    outpatient_no VARCHAR(64),
    order_no VARCHAR(64),
    medical_record_no VARCHAR(64),
    patient_id INT,
    patient_name VARCHAR(64),
    patient_sex VARCHAR(8),
    patient_age INT,
    patient_card_no VARCHAR(32),
    phone VARCHAR(32),
    hospital_name VARCHAR(100),
    dept_id INT,
    dept_name VARCHAR(64),
    doctor_id INT,
    doctor_name VARCHAR(64),
    status INT,
    source VARCHAR(8),
    operator_source VARCHAR(8),
    medical_type VARCHAR(8),
    medical_outpatient_type VARCHAR(16),
    outpatient_type VARCHAR(16),
    insuplc_admdvs VARCHAR(16),
    reservation_id INT,
    wait_no INT,
    reg_time DATETIME,
    visit_time DATETIME,
    cancel_time DATETIME,
    remark VARCHAR(255),
    create_id INT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_id INT,
    update_name VARCHAR(64),
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_outpatient_no (outpatient_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊订单
CREATE TABLE IF NOT EXISTS out_order (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    order_no VARCHAR(64),
    pay_order_no VARCHAR(64),
    outpatient_no VARCHAR(64),
    prescription_no VARCHAR(64),
    order_type VARCHAR(8),
    order_entry_name VARCHAR(64),
    patient_id INT,
    patient_name VARCHAR(64),
    patient_card_no VARCHAR(32),
    phone VARCHAR(32),
    medical_record_no VARCHAR(64),
    order_amount DECIMAL(12, 2),
    actual_other_payment DECIMAL(12, 2),
    amount DECIMAL(12, 2),
    total_amount DECIMAL(12, 2),
    actual_payment DECIMAL(12, 2),
    credit_amount DECIMAL(12, 2),
    refund_amount DECIMAL(12, 2),
    payment_status INT,
    delivery_status INT,
    status INT,
    source VARCHAR(8),
    settle_type_code INT,
    settle_type_name VARCHAR(64),
    number_charges INT,
    invoice_no VARCHAR(64),
    invoice_time DATETIME,
    dispense_date_time VARCHAR(32),
    reg_time DATETIME,
    remark VARCHAR(255),
    create_id INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_id INT,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_order_no (order_no),
    KEY idx_prescription_no (prescription_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊输液单（一种药品的一次执行）
CREATE TABLE IF NOT EXISTS out_infusion_of_fluids (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    outpatient_no VARCHAR(64),
    prescription_no VARCHAR(64),
    group_no INT,
    exec_count INT,
    total_exec_count INT,
    drug_id VARCHAR(64),
    drug_name VARCHAR(100),
    drug_spec VARCHAR(100),
    single_dose DECIMAL(12, 4),
    dose_unit_code VARCHAR(32),
    dose_unit_name VARCHAR(32),
    usage_code VARCHAR(32),
    usage_name VARCHAR(64),
    dripping_velocity VARCHAR(32),
    frequency_code VARCHAR(32),
    frequency_name VARCHAR(64),
    frequency_convert DECIMAL(10, 4),
    medication_days INT,
    patient_id INT,
    patient_name VARCHAR(64),
    patient_age INT,
    gender_code VARCHAR(8),
    gender_name VARCHAR(8),
    visit_dept_id INT,
    visit_dept_name VARCHAR(64),
    visit_doctor_id INT,
    visit_doctor_name VARCHAR(64),
    status VARCHAR(8),
    dispen_medicine_id INT,
    dispen_medicine_name VARCHAR(64),
    checker_id INT,
    checker_name VARCHAR(64),
    create_id INT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    KEY idx_outpatient_prescription (outpatient_no, prescription_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊输液单操作记录
CREATE TABLE IF NOT EXISTS out_infusion_of_fluids_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    prescription_no VARCHAR(64),
    group_no INT,
    operation_code VARCHAR(8),
    operation_name VARCHAR(64),
    create_id INT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;

-- 门诊病历诊断
CREATE TABLE IF NOT EXISTS out_medical_record_diagnosis (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    patient_id INT,
    outpatient_no VARCHAR(64),
    medical_diagnosis_type INT,
    diagnostic_type INT,
    is_susiected INT,
    diagnosis VARCHAR(255),
    icd_code VARCHAR(64),
    hs_diagnosis VARCHAR(255),
    hs_icd_code VARCHAR(64),
    cd_diagnosis VARCHAR(255),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    KEY idx_outpatient_no (outpatient_no)
) DEFAULT CHARSET = utf8mb4;

-- 医保结算信息
CREATE TABLE IF NOT EXISTS out_hs_settlement_info (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    setl_id VARCHAR(64),
    mdtrt_id VARCHAR(64),
    psn_no VARCHAR(64),
    psn_name VARCHAR(64),
    psn_type VARCHAR(16),
    psn_cert_type VARCHAR(16),
    certno VARCHAR(32),
    insutype VARCHAR(16),
    med_type VARCHAR(16),
    mdtrt_cert_type VARCHAR(16),
    setl_time VARCHAR(32),
    medfee_sumamt DECIMAL(12, 2),
    fulamt_ownpay_amt DECIMAL(12, 2),
    overlmt_selfpay DECIMAL(12, 2),
    preselfpay_amt DECIMAL(12, 2),
    inscp_scp_amt DECIMAL(12, 2),
    fund_pay_sumamt DECIMAL(12, 2),
    acct_pay DECIMAL(12, 2),
    psn_cash_pay DECIMAL(12, 2),
    balc DECIMAL(12, 2),
    insuplc_admdvs VARCHAR(16),
    dise_codg VARCHAR(64),
    dise_name VARCHAR(255),
    setldetail TEXT,
    settlment_status VARCHAR(8),
    refd_setl_flag INT,
    setl_list_id TEXT,
    upload_status VARCHAR(8),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    KEY idx_setl_id (setl_id)
) DEFAULT CHARSET = utf8mb4;

-- 门诊支付单
CREATE TABLE IF NOT EXISTS out_order_payment (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    pay_order_no VARCHAR(64),
    pay_order_name VARCHAR(100),
    outpatient_no VARCHAR(64),
    patient_id INT,
    patient_name VARCHAR(100),
    amount DECIMAL(12, 2),
    total_amount DECIMAL(12, 2),
    actual_payment DECIMAL(12, 2),
    actual_preferential_payment DECIMAL(12, 2),
    refund_amount DECIMAL(12, 2),
    own_cost DECIMAL(12, 2),
    pay_cost DECIMAL(12, 2),
    pub_cost DECIMAL(12, 2),
    payment_method INT,
    pay_channel VARCHAR(64),
    payment_type INT,
    settlement_method INT,
    payment_status INT,
    payment_time DATETIME,
    payment_expiration_time DATETIME,
    payment_transaction_no VARCHAR(64),
    number_charges INT,
    checker_id INT,
    checker_name VARCHAR(100),
    refund_checker_id INT,
    refund_checker_name VARCHAR(100),
    refund_time DATETIME,
    refund_transaction_no VARCHAR(64),
    setl_id VARCHAR(64),
    refund_setl_id VARCHAR(64),
    mdtrt_id VARCHAR(64),
    psn_no VARCHAR(64),
    insutype VARCHAR(64),
    insuplc_admdvs VARCHAR(64),
    hs_pay_info TEXT,
    source VARCHAR(64),
    status INT,
    remark VARCHAR(255),
    KEY idx_pay_order_no (pay_order_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊订单支付记录
CREATE TABLE IF NOT EXISTS out_order_payment_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    pay_order_no VARCHAR(64),
    order_no VARCHAR(64),
    transaction_number VARCHAR(64),
    patient_name VARCHAR(100),
    operation_type INT,
    quantity INT,
    amount DECIMAL(12, 2),
    total_amount DECIMAL(12, 2),
    actual_payment DECIMAL(12, 2),
    payment_method INT,
    payment_type INT,
    settlement_method INT,
    medical_insurance_type INT,
    payment_status INT,
    delivery_status INT,
    payment_time DATETIME,
    checker_id INT,
    checker_name VARCHAR(100),
    status INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    KEY idx_pay_order_no (pay_order_no),
    KEY idx_order_no (order_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊处方
CREATE TABLE IF NOT EXISTS out_prescription (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    prescription_no VARCHAR(64),
    main_id VARCHAR(64),
    outpatient_no VARCHAR(64),
    medical_record_no VARCHAR(64),
    patient_id INT,
    patient_name VARCHAR(100),
    patient_identification_number VARCHAR(64),
    patient_mobile_number VARCHAR(64),
    prescription_type INT,
    prescription_classify_type INT,
    prescription_status INT,
    prescription_audit_status INT DEFAULT 0,
    examine_status INT,
    insurance_prescription_type INT,
    is_insurance_prescription INT,
    pharmacy INT,
    warehouse VARCHAR(64),
    lnventory_number VARCHAR(64),
    diag_code VARCHAR(128),
    diag_name VARCHAR(255),
    prescribing_doctor_id INT,
    prescribing_doctor_name VARCHAR(100),
    prescribing_department_id INT,
    prescribing_department_name VARCHAR(100),
    prescribing_doctor_signature VARCHAR(64),
    reviewer_id INT,
    reviewer_name VARCHAR(100),
    reviewer_signature VARCHAR(64),
    reviewer_time DATETIME,
    rational_medication_status INT,
    rational_code VARCHAR(64),
    is_decoction INT,
    dosage VARCHAR(64),
    daily_dosage VARCHAR(64),
    daily_frequency VARCHAR(64),
    single_dose_usage VARCHAR(64),
    single_dose_usage_id VARCHAR(64),
    single_dose_amount DECIMAL(12, 4),
    usage_id VARCHAR(64),
    usage_name VARCHAR(100),
    medication_time VARCHAR(64),
    medication_time_id VARCHAR(64),
    medication_taboo VARCHAR(255),
    medication_taboo_code VARCHAR(255),
    additional_notes VARCHAR(255),
    total_drug_categories INT,
    total_drug_quantity DECIMAL(12, 4),
    total_drugs_amount DECIMAL(12, 2),
    total_decoction_amount DECIMAL(12, 2),
    total_prescription_amount DECIMAL(12, 2),
    print_count INT,
    push_flag VARCHAR(64),
    push_result TEXT,
    nanhua_type INT,
    source VARCHAR(64),
    issue_time DATETIME,
    remark VARCHAR(255),
    create_id INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_id INT,
    KEY idx_prescription_no (prescription_no),
    KEY idx_outpatient_no (outpatient_no)
) DEFAULT CHARSET = utf8mb4;
ALTER TABLE out_prescription ADD COLUMN IF NOT EXISTS push_result TEXT AFTER push_flag,
    MODIFY prescription_audit_status INT DEFAULT 0;

-- 门诊处方药品
CREATE TABLE IF NOT EXISTS out_prescription_drug (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    prescription_no VARCHAR(64),
    outpatient_no VARCHAR(64),
    out_order_id INT,
    drug_no VARCHAR(64),
    drug_name VARCHAR(100),
    internal_code VARCHAR(64),
    third_code VARCHAR(64),
    specification VARCHAR(100),
    pack_specification VARCHAR(100),
    manufacturer VARCHAR(100),
    dosage_form VARCHAR(64),
    drug_properties VARCHAR(64),
    level VARCHAR(64),
    medical_insurance_code VARCHAR(64),
    medical_insurance_name VARCHAR(100),
    insurance_drug_code VARCHAR(64),
    medical_insurance_audit_flag VARCHAR(64),
    single_dose DECIMAL(12, 4),
    dose_unit VARCHAR(64),
    dose_unit_code VARCHAR(64),
    default_usage VARCHAR(64),
    usage_code VARCHAR(64),
    drug_usage VARCHAR(64),
    special_usage_name VARCHAR(100),
    frequency VARCHAR(64),
    frequency_code VARCHAR(64),
    frequency_rate VARCHAR(64),
    medication_days INT,
    quantity DECIMAL(12, 4),
    quantity_unit VARCHAR(64),
    quantity_unit_code VARCHAR(64),
    drug_price_amount DECIMAL(12, 2),
    total_drug_amount DECIMAL(12, 2),
    is_skin_test INT,
    pharmacy INT,
    pharmacy_id VARCHAR(64),
    status INT,
    create_id INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_id INT,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_prescription_no (prescription_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊治疗项目
CREATE TABLE IF NOT EXISTS out_treatment_items (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    treatment_no VARCHAR(64),
    items_no VARCHAR(64),
    items_code VARCHAR(64),
    name VARCHAR(100),
    unit VARCHAR(64),
    outpatient_no VARCHAR(64),
    medical_record_no VARCHAR(64),
    treatment_category INT,
    quantity INT,
    absence_executed_quantity INT,
    executed_quantity INT,
    unit_price_amount DECIMAL(12, 2),
    total_amount DECIMAL(12, 2),
    prescribing_doctor_id INT,
    prescribing_doctor_name VARCHAR(100),
    prescribing_department_id INT,
    prescribing_department_name VARCHAR(100),
    hospital_id INT,
    hospital_name VARCHAR(100),
    diag_code VARCHAR(128),
    diag_name VARCHAR(255),
    executed_dept_id INT,
    executed_dept VARCHAR(100),
    executed_dept_position VARCHAR(64),
    specimen VARCHAR(64),
    specimen_label VARCHAR(64),
    inspect_type VARCHAR(64),
    inspect_type_label VARCHAR(64),
    barcode_number VARCHAR(64),
    issue_time DATETIME,
    executed_time DATETIME,
    printing_time DATETIME,
    status INT,
    remark VARCHAR(255),
    create_id INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_id INT,
    KEY idx_outpatient_no (outpatient_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊治疗项目费用明细
CREATE TABLE IF NOT EXISTS out_treatment_details (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    out_treatment_id INT,
    treatment_code VARCHAR(64),
    treatment_name VARCHAR(100),
    unit VARCHAR(64),
    quantity INT,
    unit_price_amount DECIMAL(12, 2),
    total_amount DECIMAL(12, 2),
    level VARCHAR(64),
    medical_insurance_code VARCHAR(64),
    medical_insurance_name VARCHAR(100),
    medical_insurance_type VARCHAR(64),
    medical_insurance_type_name VARCHAR(100),
    insurance_code VARCHAR(64),
    insurance_name VARCHAR(100),
    create_id INT,
    KEY idx_out_treatment_id (out_treatment_id)
) DEFAULT CHARSET = utf8mb4;

-- 门诊治疗项目执行记录
CREATE TABLE IF NOT EXISTS out_treatment_implement (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    out_treatment_id INT,
    operator_id INT,
    operator_name VARCHAR(100),
    verifier_id INT,
    verifier_name VARCHAR(100),
    remark VARCHAR(255),
    update_time DATETIME,
    KEY idx_out_treatment_id (out_treatment_id)
) DEFAULT CHARSET = utf8mb4;

-- 药品（系统服务维护，病历检测处方药品类型用）
CREATE TABLE IF NOT EXISTS sys_drug (
    id VARCHAR(64) NOT NULL,
    tenant_id INT NOT NULL,
    drug_name VARCHAR(100) NOT NULL,
    classification_id INT,
    PRIMARY KEY (tenant_id, id)
) DEFAULT CHARSET = utf8mb4;

-- 系统参数（系统服务维护）
CREATE TABLE IF NOT EXISTS sys_param (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT NOT NULL,
    param_name VARCHAR(64) NOT NULL,
    param_value TEXT,
    UNIQUE KEY uk_param (tenant_id, param_name)
) DEFAULT CHARSET = utf8mb4;

-- 患者档案
CREATE TABLE IF NOT EXISTS out_patient (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    user_id VARCHAR(64),
    name VARCHAR(64),
    name_pinyin VARCHAR(64),
    sex VARCHAR(8),
    age INT,
    birthday VARCHAR(16),
    phone VARCHAR(32),
    card_type VARCHAR(8),
    card_no VARCHAR(32),
    card_sn VARCHAR(64),
    social_card_no VARCHAR(64),
    social_card_info VARCHAR(255),
    medical_record_no VARCHAR(64),
    chronic_disease_code VARCHAR(64),
    chronic_disease VARCHAR(255),
    address VARCHAR(255),
    contacts_address VARCHAR(255),
    contacts_address_detail VARCHAR(255),
    route VARCHAR(64),
    source VARCHAR(8),
    remark VARCHAR(255),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_card_no (card_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊病历（type 1）与病程记录（type 2）
CREATE TABLE IF NOT EXISTS out_medical_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    patient_id INT,
    patient_name VARCHAR(64),
    patient_card_no VARCHAR(32),
    medical_record_no VARCHAR(64),
    outpatient_no VARCHAR(64),
    dept_id INT,
    dept_name VARCHAR(64),
    doctor_id INT,
    doctor_name VARCHAR(64),
    type INT,
    record_type VARCHAR(8),
    status VARCHAR(8),
    narrator INT,
    height VARCHAR(16),
    weight DOUBLE,
    blood_type VARCHAR(8),
    blood_pressure_type VARCHAR(8),
    chief_complaint TEXT,
    present_medical_history TEXT,
    physical_exam TEXT,
    auxiliary_inspection TEXT,
    handle_opinion TEXT,
    medical_history TEXT,
    allergy_history_text TEXT,
    disease_history TEXT,
    surgical_history TEXT,
    allergy_history TEXT,
    family_history TEXT,
    smoking_history TEXT,
    drinking_histroy TEXT,
    source_hospital VARCHAR(100),
    source_doctor VARCHAR(64),
    remark VARCHAR(255),
    create_id INT,
    create_name VARCHAR(64),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_id INT,
    update_name VARCHAR(64),
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_outpatient_no (outpatient_no),
    KEY idx_patient_id (patient_id)
) DEFAULT CHARSET = utf8mb4;

-- 患者健康档案，随门诊病历更新
CREATE TABLE IF NOT EXISTS out_patient_health_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    patient_id INT,
    height VARCHAR(16),
    weight DOUBLE,
    medical_history TEXT,
    allergy_history_text TEXT,
    disease_history TEXT,
    surgical_history TEXT,
    allergy_history TEXT,
    family_history TEXT,
    smoking_history TEXT,
    drinking_histroy TEXT,
    operator INT,
    operator_name VARCHAR(64),
    KEY idx_patient_id (patient_id)
) DEFAULT CHARSET = utf8mb4;

-- 专家工作室（E管）在管患者
CREATE TABLE IF NOT EXISTS out_etube_patient_info (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    patient_id INT,
    KEY idx_patient_id (patient_id)
) DEFAULT CHARSET = utf8mb4;

-- 专家工作室（E管）患者档案
CREATE TABLE IF NOT EXISTS out_etube_patient_dossier (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    patient_id INT,
    height VARCHAR(16),
    weight VARCHAR(16),
    KEY idx_patient_id (patient_id)
) DEFAULT CHARSET = utf8mb4;

-- 预约挂号记录（挂号、接诊、退号时回写状态：1、已预约，2、已挂号，3、已接诊，4、已取消）
CREATE TABLE IF NOT EXISTS out_reservation (
    id INT AUTO_INCREMENT PRIMARY KEY,
    status INT
) DEFAULT CHARSET = utf8mb4;

-- 门诊类别（含挂号费）
CREATE TABLE IF NOT EXISTS out_outpatient_type (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    outpatient_type VARCHAR(16),
    outpatient_type_name VARCHAR(64),
    reg_fee DECIMAL(12, 2),
    reg_item_hs_code VARCHAR(64),
    UNIQUE KEY uk_outpatient_type (tenant_id, outpatient_type)
) DEFAULT CHARSET = utf8mb4;

-- 医保结算基金分项明细
CREATE TABLE IF NOT EXISTS out_hs_settlement_info_detail (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    setl_id VARCHAR(64),
    fund_pay_type VARCHAR(16),
    fund_pay_type_name VARCHAR(100),
    inscp_scp_amt DECIMAL(12, 2),
    fund_payamt DECIMAL(12, 2),
    setl_proc_info VARCHAR(255),
    KEY idx_setl_id (setl_id)
) DEFAULT CHARSET = utf8mb4;

-- ICD 诊断与医保疾病诊断对照
CREATE TABLE IF NOT EXISTS out_icd_item (
    id INT AUTO_INCREMENT PRIMARY KEY,
    icd_code VARCHAR(64),
    medical_code VARCHAR(64),
    medical_name VARCHAR(255),
    status INT,
    KEY idx_icd_code (icd_code)
) DEFAULT CHARSET = utf8mb4;

-- 处方操作流水
CREATE TABLE IF NOT EXISTS out_prescription_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    prescription_no VARCHAR(64),
    operation_code INT,
    operation_description VARCHAR(255),
    operation_result VARCHAR(255),
    operation_remark VARCHAR(255),
    inspect_id INT,
    inspect VARCHAR(100),
    operator_id INT,
    operator VARCHAR(100),
    operation_time DATETIME,
    KEY idx_prescription_no (prescription_no)
) DEFAULT CHARSET = utf8mb4;

-- 门诊号与物资出库单的关联
CREATE TABLE IF NOT EXISTS out_item_material_relation (
    id INT AUTO_INCREMENT PRIMARY KEY,
    outpatient_no VARCHAR(64),
    inventory_id VARCHAR(64),
    KEY idx_outpatient_no (outpatient_no)
) DEFAULT CHARSET = utf8mb4;

-- 面单打印记录（每个用户每个门诊号一条）
CREATE TABLE IF NOT EXISTS out_print_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    outpatient_no VARCHAR(64),
    print_time VARCHAR(32),
    print_count INT,
    KEY idx_user_outpatient (user_id, outpatient_no)
) DEFAULT CHARSET = utf8mb4;

-- 面单每次打印的流水
CREATE TABLE IF NOT EXISTS out_print_time_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    outpatient_no VARCHAR(64),
    ip VARCHAR(64),
    print_time VARCHAR(32),
    KEY idx_outpatient_no (outpatient_no)
) DEFAULT CHARSET = utf8mb4;

-- 医生排班（outpatient_type 为空时按医生的复诊类别挂号）
CREATE TABLE IF NOT EXISTS out_schedule_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    schedule_code VARCHAR(64),
    schedule_date DATE,
    dept_id INT,
    dept_name VARCHAR(64),
    doctor_id INT,
    doctor_name VARCHAR(64),
    outpatient_type VARCHAR(16),
    UNIQUE KEY uk_schedule_code (tenant_id, schedule_code),
    KEY idx_date_dept (schedule_date, dept_id)
) DEFAULT CHARSET = utf8mb4;

-- 排班号源明细（时段）
CREATE TABLE IF NOT EXISTS out_schedule_record_detail (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    schedule_code VARCHAR(64),
    start_time VARCHAR(8),
    end_time VARCHAR(8),
    reservation_id INT,
    UNIQUE KEY uk_schedule_time (tenant_id, schedule_code, start_time)
) DEFAULT CHARSET = utf8mb4;

-- 医生的复诊门诊类别
CREATE TABLE IF NOT EXISTS out_doctor_type (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tenant_id INT,
    doctor_id INT,
    repeat_type_code VARCHAR(16),
    UNIQUE KEY uk_doctor (tenant_id, doctor_id)
) DEFAULT CHARSET = utf8mb4;

-- 患者主述（赣医通互联网医院问诊）
CREATE TABLE IF NOT EXISTS gyt_patient_narrative (
    id INT AUTO_INCREMENT PRIMARY KEY,
    patient_id INT,
    session_id INT,
    outpatient_no VARCHAR(64),
    narrative VARCHAR(1000),
    psn_no VARCHAR(64),
    create_time DATETIME,
    KEY idx_patient_id (patient_id),
    KEY idx_session_id (session_id)
) DEFAULT CHARSET = utf8mb4;

-- 临时就诊记录（数据中台推送的患者就诊信息，及手工补录；ID 由来源给出）
CREATE TABLE IF NOT EXISTS out_patient_record_temp (
    id BIGINT PRIMARY KEY,
    user_id VARCHAR(64),
    name VARCHAR(64),
    sex VARCHAR(8),
    phone VARCHAR(32),
    card_no VARCHAR(32),
    approval_identify VARCHAR(8),
    create_time DATETIME,
    update_time DATETIME
) DEFAULT CHARSET = utf8mb4;

-- 临时就诊记录审批记录
CREATE TABLE IF NOT EXISTS out_approval_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    out_patient_record_temp_id BIGINT,
    approval_name VARCHAR(64),
    approval_remake VARCHAR(255),
    approval_time DATETIME,
    approval_status VARCHAR(8),
    create_time DATETIME,
    KEY idx_record_temp_id (out_patient_record_temp_id)
) DEFAULT CHARSET = utf8mb4;
