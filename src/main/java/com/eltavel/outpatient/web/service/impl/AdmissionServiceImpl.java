/*
 * Implements the outpatient admission service: it registers visits, moves admissions through
 * reception, archiving, editing and cancellation, and serves revenue, workload and visit-record
 * queries and Excel exports. Registration runs checkPatient first, which creates or updates the
 * patient. buildAdmissionEntity then copies that patient's id, name and record number, and draws a
 * visit number plus a per-doctor, per-day wait number kept in Redis. A registration-fee order is
 * opened through OutOrderService when the outpatient type charges more than zero. Registration,
 * quick reception, direct reception, archiving and updateById publish the changed admission,
 * wrapped in a one-element patient list, to a RocketMQ topic asynchronously, and a send error is
 * only logged or printed without undoing the database write. The cancellation paths look up the
 * fee order and its payment to decide between deleting the registration and refunding it.
 */
package com.eltavel.outpatient.web.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.eltavel.outpatient.api.dto.admission.DirectReceptionDto;
import com.eltavel.outpatient.api.dto.admission.OutVisitAllRecordDto;
import com.eltavel.outpatient.api.dto.admission.OutVisitRecordDto;
import com.eltavel.outpatient.api.dto.admission.OutpatientWorkloadDto;
import com.eltavel.outpatient.api.dto.admission.QueryAdmissionDto;
import com.eltavel.outpatient.api.dto.admission.QueryAdmissionPatientDto;
import com.eltavel.outpatient.api.dto.admission.QueryReadyVisitDto;
import com.eltavel.outpatient.api.dto.admission.QueryRevenueDto;
import com.eltavel.outpatient.api.dto.admission.QuickTreatementDto;
import com.eltavel.outpatient.api.dto.medicalRecord.OutpatientInfomationDto;
import com.eltavel.outpatient.api.dto.order.SaveOrderDto;
import com.eltavel.outpatient.api.dto.patient.CheckCardNoCorrectnessDto;
import com.eltavel.outpatient.api.dto.pay.HsRefundDto;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.enums.AdmissionSourceEnum;
import com.eltavel.outpatient.api.enums.AdmissionStatusEnum;
import com.eltavel.outpatient.api.enums.OperationTypeEnum;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.enums.OutpatientDataStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentMethodEnum;
import com.eltavel.outpatient.api.enums.PaymentRecordsStatusEnum;
import com.eltavel.outpatient.api.enums.PaymentStatusEnum;
import com.eltavel.outpatient.api.enums.PrescriptionStatusEnum;
import com.eltavel.outpatient.api.enums.RefundMethodEnum;
import com.eltavel.outpatient.api.enums.ReservationStatusEnum;
import com.eltavel.outpatient.api.enums.SettlementMethodEnum;
import com.eltavel.outpatient.api.enums.SourceEnum;
import com.eltavel.outpatient.api.exception.BusinessException;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.hsSettlement.HsSettlementInfoEntity;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.OutOrderPaymentRecord;
import com.eltavel.outpatient.api.model.outpatienType.OutpatientTypeEntity;
import com.eltavel.outpatient.api.model.patient.PatientEntity;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.model.reservation.ReservationEntity;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentItems;
import com.eltavel.outpatient.api.sysModel.request.SysDeptDto;
import com.eltavel.outpatient.api.sysModel.request.SysDoctorDto;
import com.eltavel.outpatient.api.sysModel.respones.SysDepartmentVo;
import com.eltavel.outpatient.api.sysModel.respones.SysDoctorIdVo;
import com.eltavel.outpatient.api.util.BeanUtil;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.EasyExcelUtil;
import com.eltavel.outpatient.api.util.ExceptionUtils;
import com.eltavel.outpatient.api.util.HyposensitizationUtil;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.util.RandomCodeUtils;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.util.StringUtil;
import com.eltavel.outpatient.api.util.UUIDUtils;
import com.eltavel.outpatient.api.vo.admission.AdmissionDetailVo;
import com.eltavel.outpatient.api.vo.admission.AdmissionPatientVo;
import com.eltavel.outpatient.api.vo.admission.ExportNewPatient;
import com.eltavel.outpatient.api.vo.admission.ExportOutpatientWorkloadVo;
import com.eltavel.outpatient.api.vo.admission.ExportPatientHistoryDiag;
import com.eltavel.outpatient.api.vo.admission.ExportRevenueVo;
import com.eltavel.outpatient.api.vo.admission.ExportVisitCount;
import com.eltavel.outpatient.api.vo.admission.OutVisitAllRecordVo;
import com.eltavel.outpatient.api.vo.admission.OutVisitRecordVo;
import com.eltavel.outpatient.api.vo.admission.OutpatientWorkloadVo;
import com.eltavel.outpatient.api.vo.admission.QueryReadyVisitVo;
import com.eltavel.outpatient.api.vo.admission.QueryRevenueVo;
import com.eltavel.outpatient.api.vo.admission.RegFormDataVo;
import com.eltavel.outpatient.api.vo.order.PayRefundVo;
import com.eltavel.outpatient.api.vo.patient.CheckCardNoCorrectnessVo;
import com.eltavel.outpatient.data.repository.AdmissionMapper;
import com.eltavel.outpatient.data.repository.OutHsSettlementInfoMapper;
import com.eltavel.outpatient.data.repository.OutOrderMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutOrderPaymentRecordMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentItemsMapper;
import com.eltavel.outpatient.data.repository.OutpatientTypeMapper;
import com.eltavel.outpatient.data.repository.PatientMapper;
import com.eltavel.outpatient.data.repository.ReservationMapper;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.mvc.controller.RocketMQProducerController;
import com.eltavel.outpatient.web.mvc.exception.RunDisplayException;
import com.eltavel.outpatient.web.mvc.utils.RabbitMqUtils;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;
import com.eltavel.outpatient.web.rocket.RocketMQProducer;
import com.eltavel.outpatient.web.service.AdmissionService;
import com.eltavel.outpatient.web.service.OutOrderService;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;
import com.eltavel.outpatient.web.service.PatientService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * Spring singleton bean, so the synchronized methods below share one monitor per application
 * instance: exportRevenue and generateOutpatientNoAndWaitNo serialize against each other as well
 * as against themselves.
 */
@Service
public class AdmissionServiceImpl implements AdmissionService {

    private static final Logger log = LoggerFactory.getLogger(AdmissionServiceImpl.class);

    /**
     * Second logger, registered under the controller's class name; checkPatient,
     * cancelRegistration, refundHy and every send callback write through it, so their lines appear
     * under that category rather than under this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerController.class);
    private final static String topic = "rocketMQ-out-doctor";
    /**
     * Topic for patient records, sent with tag TAG3 by checkPatient after each insert or update of
     * a patient.
     */
    private final static String patientTopic = "rocketMQ-out-patientTopic";
    /**
     * Topic for admission changes, sent with tag TAG7; the payload is a JSON array holding one
     * patient whose admissionList contains the single changed admission.
     */
    private final static String admissionTopic = "rocketMQ-out-admissionTopic";
    private final static String patientPaymentTopic = "rocketMQ-out-patientPaymentTopic";
    private final static String prescriptionDetailTopic = "rocketMQ-out-prescriptionDetailTopic";
    private final static String treatmentItemsTopic = "rocketMQ-out-treatmentItemsTopic";
    
    /**
     * Producer used for every asynchronous send in this class; each send passes a topic, a tag,
     * the JSON text, a callback that only logs, and a fresh random key from UUIDUtils.getRandom.
     */
    @Resource
    private RocketMQProducer rocketMQProducer;
    @Autowired
    private AdmissionMapper admissionMapper;
    @Autowired
    private OutHsSettlementInfoMapper hsSettlementInfoMapper;
    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;
    
    @Autowired
    private OutOrderPaymentRecordMapper outOrderPaymentRecordMapper;
    @Autowired
    private PatientMapper patientMapper;
    @Autowired
    private PatientService patientService;
    @Autowired
    private OutOrderService outOrderService;

    @Autowired
    private OutOrderMapper outOrderMapper;
    @Autowired
    private OutPrescriptionService outPrescriptionService;

    @Resource
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;

    @Autowired
    private ReservationMapper reservationMapper;

    @Autowired
    private OutpatientTypeMapper outpatientTypeMapper;

    /**
     * Holds two kinds of keys here: the per-doctor daily wait-number counters under WAIT_NO_PREX,
     * and the outpatient number plus _isPrintReg print flag written at registration with a
     * 1800-second lifetime.
     */
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Resource
    private OutPrescriptionMapper outPrescriptionMapper;
    @Resource
    private OutTreatmentItemsMapper outTreatmentItemsMapper;
    @Autowired
    private OutPayService outPayService;

    /**
     * Prefix of the Redis wait-number counter key; the full key appends the current day as
     * yyyy-MM-dd, a bar and the doctor id, so each doctor's numbering restarts on a new day.
     */
    public static final String WAIT_NO_PREX = "doctor_wait_no|";

    /**
     * When true, registration and quickTreatement post the admission JSON through
     * RabbitMqUtils.sendOutpatientArchivingTimeout; registration posts before the insert,
     * quickTreatement after the insert, the message and the fee order.
     */
    @Value("${remote.invokeOutArchivingFlag}")
    private boolean invokeOutArchivingFlag;

    /**
     * Writes the history-diagnosis rows straight to the response as a one-sheet workbook; the
     * mapper already returns the export row type, so nothing is copied or reshaped here.
     */
    @Override
    public void exportPatientHistoryDiag(HttpServletResponse response, OutVisitAllRecordDto dto) {
        List<ExportPatientHistoryDiag> exportList= admissionMapper.selectPatientHistoryDiag(dto);

        EasyExcelUtil.exportExcelSheet(response,"患者历史诊断","患者历史诊断",new ExportPatientHistoryDiag(),exportList,null);
    }

    @Override
    public synchronized void exportRevenue(HttpServletResponse response, QueryRevenueDto dto) {

        List<ExportRevenueVo> exportList = new ArrayList<>();
        String sheetName = "";
        String columnName = "";
        if("1".equals(dto.getQueryType())){//按医生统计
            exportList= admissionMapper.exportRevenueListByDoctor(dto);
            sheetName = "医生收入明细";
            columnName = "医生姓名";
        }else if("2".equals(dto.getQueryType())) {//按科室统计
            exportList= admissionMapper.exportRevenueListByDept(dto);
            sheetName = "科室收入明细";
            columnName = "科室名称";
        }

        // Running totals for the appended summary row: for two rows with 3 and 5 visits and total
        // amounts 100.00 and 40.50, the summary gets 8 visits and 140.50. Every amount in each row
        // must be non-null, because BigDecimal.add throws NullPointerException on null, and that
        // would escape before the response is touched.
        int allVisitCount = 0;
        BigDecimal allTotalOutVisitAmount = BigDecimal.ZERO;
        BigDecimal allDrugAmount = BigDecimal.ZERO;
        BigDecimal allTreatmentAmount = BigDecimal.ZERO;
        BigDecimal allTotalAmount = BigDecimal.ZERO;

        for(ExportRevenueVo vo : exportList){
            allVisitCount += vo.getVisitCount();
            allTotalOutVisitAmount = allTotalOutVisitAmount.add(vo.getOutpatVisitTotalAmount());
            allDrugAmount = allDrugAmount.add(vo.getDrugTotalAmount());
            allTreatmentAmount = allTreatmentAmount.add(vo.getTreatmentTotalAmount());
            allTotalAmount = allTotalAmount.add(vo.getTotalAmount());
        }

        // The totals row is appended after all mapper rows, with 总计 in the name column, so it is
        // always the last data row of the sheet.
        ExportRevenueVo exportVo = new ExportRevenueVo();
        exportVo.setName("总计");
        exportVo.setVisitCount(allVisitCount);
        exportVo.setOutpatVisitTotalAmount(allTotalOutVisitAmount);
        exportVo.setDrugTotalAmount(allDrugAmount);
        exportVo.setTreatmentTotalAmount(allTreatmentAmount);
        exportVo.setTotalAmount(allTotalAmount);
        exportList.add(exportVo);

        // From here on, exceptions are printed and swallowed, so the method returns normally even
        // if the workbook was only partly written; the try-with-resources closes the servlet
        // stream either way.
        try(OutputStream out = response.getOutputStream()) {
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("utf-8");
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日HH时mm分ss秒");
            // The file-name timestamp is taken at UTC+8 whatever the server zone is, formatted
            // with Chinese year-to-second markers.
            String format = LocalDateTime.now(ZoneOffset.ofHours(8)).format(dateTimeFormatter);
            // URLEncoder turns spaces into plus signs, which the filename* header parameter would
            // show literally, so they are rewritten as %20 before the .xlsx suffix is added.
            String fileName = URLEncoder.encode("收入报表"+format, "UTF-8").replaceAll("\\+", "%20");
            response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");
            try (ExcelWriter excelWriter = EasyExcelFactory.write(out).build()) {
                // Title text shared by all six columns: the start date, 至, the end date and the
                // sheet name, taken as the strings the caller sent.
                String newHeader = dto.getStartDate() + " 至 " + dto.getEndDate() + " " + sheetName;

                 // Order matters: the six calls put the title into header level 0 of each column,
                 // then the last call puts the doctor or department label into level 1 of the name
                 // column, and all of it must happen before head(ExportRevenueVo.class) reads the
                 // annotations below.
                 updateExcelPropertyAnnotation(ExportRevenueVo.class, "name", newHeader,true);
                updateExcelPropertyAnnotation(ExportRevenueVo.class, "visitCount", newHeader,true);
                updateExcelPropertyAnnotation(ExportRevenueVo.class, "outpatVisitTotalAmount", newHeader,true);
                updateExcelPropertyAnnotation(ExportRevenueVo.class, "drugTotalAmount", newHeader,true);
                updateExcelPropertyAnnotation(ExportRevenueVo.class, "treatmentTotalAmount", newHeader,true);
                updateExcelPropertyAnnotation(ExportRevenueVo.class, "totalAmount", newHeader,true);
                updateExcelPropertyAnnotation(ExportRevenueVo.class, "name", columnName,false);

                // Sheet 0 is built from the freshly edited annotations; the edits stay in place
                // after the export and are overwritten by the next call.
                WriteSheet writeSheet = EasyExcelFactory.writerSheet(0, sheetName).head(ExportRevenueVo.class).build();
                excelWriter.write(exportList, writeSheet);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateExcelPropertyAnnotation(Class<?> clazz, String fieldName, String newHeader,boolean updateType) throws Exception {
        Field field = clazz.getDeclaredField(fieldName);

        // 获取 @ExcelProperty 注解
        ExcelProperty excelProperty = field.getAnnotation(ExcelProperty.class);

        // 使用反射获取 AnnotationInvocationHandler
        InvocationHandler handler = Proxy.getInvocationHandler(excelProperty);
        // getDeclaredField searches only the handler's own class, and setAccessible is required
        // because memberValues is private.
        Field memberValuesField = handler.getClass().getDeclaredField("memberValues");
        memberValuesField.setAccessible(true);
        Map<String, Object> memberValues = (Map<String, Object>) memberValuesField.get(handler);

        // 更新 @ExcelProperty 的 value 字段
        String[] originalValue = (String[]) memberValues.get("value");
        if(updateType){
            // Writing into the array held by the map changes what later reads of the annotation
            // return, since the proxy answers from that map.
            originalValue[0] = newHeader;
        } else {
            originalValue[1] = newHeader;
        }
        memberValues.put("value", originalValue);
    }

    /**
     * Covers the whole current calendar year in the server's default zone, from day 1 to day
     * lengthOfYear, so the end is the last day of December whether the year has 365 or 366 days.
     * Both bounds reach the mapper as yyyy-MM-dd strings, and the mapper's total is returned
     * unchanged.
     */
    @Override
    public BigDecimal getYearTotalRevenue(Integer tenantId) {
        LocalDate startDate = LocalDate.now().withDayOfYear(1);
        LocalDate endDate = LocalDate.now().withDayOfYear(LocalDate.now().lengthOfYear());
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String startDateStr = startDate.format(dateTimeFormatter);
        String endDateStr = endDate.format(dateTimeFormatter);
        QueryRevenueDto dto = new QueryRevenueDto();
        dto.setStartDate(startDateStr);
        dto.setEndDate(endDateStr);
        dto.setTenantId(tenantId);
        BigDecimal totalAmount = admissionMapper.getYearTotalRevenue(dto);
        return totalAmount;
    }

    /**
     * Same queryType switch as exportRevenue: "1" groups by doctor, "2" by department, and any
     * other value, null included, returns an empty list without querying.
     */
    @Override
    public List<QueryRevenueVo> selectRevenueList(QueryRevenueDto dto) {
        List<QueryRevenueVo> list = new ArrayList<>();
        if("1".equals(dto.getQueryType())){//按医生统计
            list = admissionMapper.selectRevenueListGroupByDoctor(dto);
        }else if("2".equals(dto.getQueryType())){//按科室统计
            list = admissionMapper.selectRevenueListGroupByDept(dto);
        }
        return list;
    }

    /**
     * Direct pass-through; all filtering of the waiting list happens in the mapper query.
     */
    @Override
    public List<QueryReadyVisitVo> selectReadyVisitList(QueryReadyVisitDto dto) {

       return admissionMapper.selectReadyVisitList(dto);
    }

    /**
     * Runs the same mapper query as selectOutpatientWorkload and copies the rows into
     * ExportOutpatientWorkloadVo, the class whose annotations define the sheet's columns.
     */
    @Override
    public void exportOutpatientWorkload(HttpServletResponse response, OutpatientWorkloadDto dto) {

        List<OutpatientWorkloadVo> list= admissionMapper.selectOutpatientWorkload(dto);

        List<ExportOutpatientWorkloadVo> exportList = BeanUtil.copyList(list, ExportOutpatientWorkloadVo.class);

        EasyExcelUtil.exportExcelSheet(response,"门诊医生工作量","门诊医生工作量",new ExportOutpatientWorkloadVo(),exportList,null);
    }

    /**
     * Unexported counterpart of exportOutpatientWorkload, returning the same mapper rows.
     */
    @Override
    public List<OutpatientWorkloadVo> selectOutpatientWorkload(OutpatientWorkloadDto dto) {
        return admissionMapper.selectOutpatientWorkload(dto);
    }

    /**
     * Pages the visit list, then appends prescription and treatment text to handleOpinion for
     * visits whose dataSource is HIS系统, and finally masks name, phone and card number on every
     * row. The Page is handed to the mapper so the MyBatis-Plus pagination can fill in its totals,
     * and the enriched list is set as its records at the end.
     */
    @Override
    public Page<OutVisitAllRecordVo> selectAllList(OutVisitAllRecordDto dto) {


        Page<OutVisitAllRecordVo> page = new Page<>(dto.getCurrent(), dto.getSize());

        List<OutVisitAllRecordVo> list =  admissionMapper.selectAllList(page,dto);

        // 定义回写数据详情查询条件
        if (!list.isEmpty()) {

            // Only rows whose dataSource equals HIS系统 contribute outpatient numbers; other rows
            // still pass through the formatting loop, which just adds a newline to a non-empty
            // opinion and turns a null one into an empty string.
            List<String> hisOutpatientNos = list.stream().filter(vo1 -> "HIS系统".equals(vo1.getDataSource())).map(OutVisitAllRecordVo::getOutpatientNo).collect(Collectors.toList());
            LambdaQueryWrapper<OutPrescription> prescQuery = Wrappers.lambdaQuery();
            prescQuery.eq(OutPrescription::getPrescriptionStatus, PrescriptionStatusEnum.STATUS_NORMAL.getValue());
            // Each condition applies only when its flag is true: with numbers present the IN
            // filter is used, and with none the column is compared to "-1" instead, so the filter
            // is never dropped, which would load every normal prescription.
            prescQuery.in(!hisOutpatientNos.isEmpty() ,OutPrescription::getOutpatientNo, hisOutpatientNos);
            prescQuery.eq(hisOutpatientNos.isEmpty() ,OutPrescription::getOutpatientNo, "-1");

            List<OutPrescription> prescList = outPrescriptionMapper.selectList(prescQuery);

            // Distinct, non-null prescription numbers; the drug query repeats the same empty-list
            // guard as the prescription query.
            List<String> prescNos = prescList.stream().map(OutPrescription::getPrescriptionNo).distinct().filter(Objects::nonNull).collect(Collectors.toList());
            LambdaQueryWrapper<OutPrescriptionDrug> prescDrugQuery = Wrappers.lambdaQuery();
            prescDrugQuery.eq(OutPrescriptionDrug::getStatus, PrescriptionStatusEnum.STATUS_NORMAL.getValue());
            prescDrugQuery.in(!prescNos.isEmpty() , OutPrescriptionDrug::getPrescriptionNo, prescNos);
            prescDrugQuery.eq(prescNos.isEmpty() , OutPrescriptionDrug::getPrescriptionNo, "-1");

            List<OutPrescriptionDrug> prescDrugList = outPrescriptionDrugMapper.selectList(prescDrugQuery);

            Map<String, List<OutPrescriptionDrug>> prescDrugMap = prescDrugList.stream().collect(Collectors.groupingBy(OutPrescriptionDrug::getPrescriptionNo));

            for (OutPrescription presc : prescList) {
                // Prescriptions without drugs get an empty list rather than null, so the forEach
                // calls in the formatting loop can run on every prescription.
                List<OutPrescriptionDrug> prescDrugs = Optional.ofNullable(prescDrugMap.get(presc.getPrescriptionNo())).orElse(new ArrayList<>());
                presc.setOutPrescriptionDrugList(prescDrugs);
            }

            Map<String, List<OutPrescription>> prescMap = prescList.stream().collect(Collectors.groupingBy(OutPrescription::getOutpatientNo));

            LambdaQueryWrapper<OutTreatmentItems> outTreatmentItemQuery = Wrappers.lambdaQuery();
            outTreatmentItemQuery.eq(OutTreatmentItems::getStatus, PrescriptionStatusEnum.STATUS_NORMAL.getValue());
            outTreatmentItemQuery.in(!hisOutpatientNos.isEmpty() , OutTreatmentItems::getOutpatientNo, hisOutpatientNos);
            outTreatmentItemQuery.eq(hisOutpatientNos.isEmpty() , OutTreatmentItems::getOutpatientNo, "-1");

            List<OutTreatmentItems> outTreatmentItemsList = outTreatmentItemsMapper.selectList(outTreatmentItemQuery);
            // Treatment items grouped by outpatient number; the loop looks each visit up with
            // getOrDefault, so visits without items contribute no treatment text.
            Map<String, List<OutTreatmentItems>> outTreatmentItemMap = outTreatmentItemsList.stream().collect(Collectors.groupingBy(OutTreatmentItems::getOutpatientNo));

            // Builds the opinion text in a fixed order: original opinion plus a newline, then Rp:
            // with the drug lines, then the treatment header with the item names. For an opinion
            // A, one drug line D and one item T, the result is A, newline, Rp:, newline, D, then
            // 诊疗项目：, newline, T followed by three tabs.
            for(OutVisitAllRecordVo vo : list){
                String handleOpinion = vo.getHandleOpinion();
                StringBuilder prescDrugNameBuilder = new StringBuilder();

                StringBuilder treatmentItemBuilder = new StringBuilder();
                // Every treatment item name, the last one included, is followed by three tab
                // characters.
                outTreatmentItemMap.getOrDefault(vo.getOutpatientNo(), new ArrayList<>()).forEach(outTreatmentItem ->
                        treatmentItemBuilder.append(outTreatmentItem.getName()).append("\t\t\t")
                );

                prescMap.getOrDefault(vo.getOutpatientNo(), new ArrayList<>()).forEach(presc -> {
                    // Type 1 prescriptions produce one line per drug: name, specification in
                    // full-width brackets, 每次 with dose and unit, frequency, usage, quantity with
                    // unit, and days with 天. stripTrailingZeros followed by toPlainString prints
                    // 2.500 as 2.5 and 10.00 as 10; toPlainString is needed because
                    // stripTrailingZeros alone turns 10.00 into 1E+1.
                    if (presc.getPrescriptionType() == 1) {
                        presc.getOutPrescriptionDrugList().forEach(prescDrug ->
                                prescDrugNameBuilder.append(prescDrug.getDrugName()).append(" ")
                                .append("（").append(prescDrug.getSpecification()).append("） ")
                                .append("每次").append(prescDrug.getSingleDose().stripTrailingZeros().toPlainString()).append(prescDrug.getDoseUnit()).append(" ")
                                .append(prescDrug.getFrequency()).append(" ")
                                .append(prescDrug.getDrugUsage()).append(" ")
                                .append(prescDrug.getQuantity().stripTrailingZeros().toPlainString()).append(prescDrug.getQuantityUnit()).append(" ")
                                .append(prescDrug.getMedicationDays()).append("天").append("\n")
                        );
                    } else if (presc.getPrescriptionType() == 11) {
                        // Type 11 prescriptions list all drugs on one line (name, special usage in
                        // brackets, dose and unit), then add one summary line with total doses,
                        // daily doses, per-dose usage, daily frequency and medication time. A
                        // prescription of any other type adds no text.
                        presc.getOutPrescriptionDrugList().forEach(prescDrug ->
                                prescDrugNameBuilder.append(prescDrug.getDrugName())
                                .append("（").append(prescDrug.getSpecialUsageName()).append("） ")
                                .append(prescDrug.getSingleDose().stripTrailingZeros().toPlainString()).append(prescDrug.getDoseUnit()).append(" ")
                        );
                        prescDrugNameBuilder.append("\n").append("共").append(presc.getDosage()).append("剂 ")
                                .append("每日").append(presc.getDailyDosage()).append("剂 ")
                                .append("每剂" + presc.getSingleDoseUsage()).append(" ")
                                .append("每日").append(presc.getDailyFrequency()).append("次 ")
                                .append(presc.getMedicationTime()).append("\n");
                    }
                });

                // A non-empty opinion gets a trailing newline so the appended sections start on
                // their own line; a null or empty opinion becomes an empty string, so
                // setHandleOpinion never receives null.
                if (StrUtil.isNotEmpty(handleOpinion)) {
                    handleOpinion = handleOpinion + "\n";
                } else {
                    handleOpinion = "";
                }

                String prescDrugName = prescDrugNameBuilder.toString();
                if (StrUtil.isNotEmpty(prescDrugName)) {
                    prescDrugName = "Rp:\n" + prescDrugName;
                    handleOpinion = handleOpinion + prescDrugName;
                }

                String treatmentItemName = treatmentItemBuilder.toString();
                if (StrUtil.isNotEmpty(treatmentItemName)) {
                    treatmentItemName = "诊疗项目：\n" + treatmentItemName;
                    handleOpinion = handleOpinion + treatmentItemName;
                }

                vo.setHandleOpinion(handleOpinion);
            }
        }
        // Masking runs over every returned row, HIS-sourced or not, after the opinion text has
        // been built, with one HyposensitizationUtil call per field.
        for (OutVisitAllRecordVo record : list) {
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
            String phone = HyposensitizationUtil.hyposensitizationForPhone(record.getPhone());
            String cardNo = HyposensitizationUtil.hyposensitizationForCardNo(record.getCardNo());
            record.setPatientName(patientName);
            record.setPhone(phone);
            record.setCardNo(cardNo);
        }

        page.setRecords(list);
        return page;
    }

    /**
     * The mapper already returns the sheet's row type, so the rows go to the exporter as returned.
     */
    @Override
    public void exportOutVisitCount(HttpServletResponse response, OutVisitRecordDto dto) {
        List<ExportVisitCount> list= admissionMapper.selectVisitCount(dto);
        EasyExcelUtil.exportExcelSheet(response,"门诊医生接诊次数统计","门诊医生接诊次数统计",new ExportVisitCount(),list,null);
    }

    /**
     * Forces page 1 with size -1, which MyBatis-Plus treats as no limit, so the export covers
     * every visit matching the filters instead of a single page.
     */
    @Override
    public void exportNewPatientInfo(HttpServletResponse response, OutVisitRecordDto dto) {

        dto.setCurrent(1);
        dto.setSize(-1);
        Page<OutVisitRecordVo> page = new Page<>(dto.getCurrent(), dto.getSize());
        List<OutVisitRecordVo> list = admissionMapper.selectOutVisitRecordList(page,dto);

        // When the query returns no visits, the drug query is skipped and an empty list is passed
        // to the exporter.
        List<String> outpatientNos = list.stream().map(OutVisitRecordVo::getOutpatientNo).collect(Collectors.toList());

        List<ExportNewPatient> exportNewPatientList = new ArrayList<>();
        if(!outpatientNos.isEmpty()){
            List<OutPrescriptionDrug> outPrescriptionDrugList = outPrescriptionDrugMapper.selectListByOutpatientNos(outpatientNos);
            Map<String, List<OutPrescriptionDrug>> outPrescriptionDrugMap = outPrescriptionDrugList.stream().collect(Collectors.groupingBy(OutPrescriptionDrug::getOutpatientNo));

            // Flattens visits and drugs: a visit with three prescribed drugs becomes three rows
            // that repeat its visit columns, and a visit with no drugs becomes one row whose drug
            // columns stay empty.
            for(OutVisitRecordVo vo : list){
                List<OutPrescriptionDrug> outPrescriptionDrugs = Optional.ofNullable(outPrescriptionDrugMap.get(vo.getOutpatientNo()))
                        .orElse(new ArrayList<>());
                if(!outPrescriptionDrugs.isEmpty()){
                    for(OutPrescriptionDrug prescDrug : outPrescriptionDrugs){
                        ExportNewPatient exportNewPatient = new ExportNewPatient();
                        exportNewPatient.setVisitTime(vo.getVisitTime());
                        exportNewPatient.setPatientId(vo.getPatientId());
                        exportNewPatient.setPatientName(vo.getPatientName());
                        exportNewPatient.setCardNo(vo.getCardNo());
                        exportNewPatient.setDoctorName(vo.getDoctorName());
                        exportNewPatient.setFirstVisitFlagLabel(vo.getFirstVisitFlagLabel());
                        exportNewPatient.setDiagNosis(vo.getDiagNosis());
                        exportNewPatient.setDrugName(prescDrug.getDrugName());
                        exportNewPatient.setDrugSpec(prescDrug.getSpecification());
                        exportNewPatient.setDrugNum(prescDrug.getQuantity());

                        exportNewPatientList.add(exportNewPatient);
                    }
                }else{
                    ExportNewPatient exportNewPatient = new ExportNewPatient();
                    exportNewPatient.setVisitTime(vo.getVisitTime());
                    exportNewPatient.setPatientId(vo.getPatientId());
                    exportNewPatient.setPatientName(vo.getPatientName());
                    exportNewPatient.setCardNo(vo.getCardNo());
                    exportNewPatient.setDoctorName(vo.getDoctorName());
                    exportNewPatient.setFirstVisitFlagLabel(vo.getFirstVisitFlagLabel());
                    exportNewPatient.setDiagNosis(vo.getDiagNosis());

                    exportNewPatientList.add(exportNewPatient);
                }
            }
        }
        EasyExcelUtil.exportExcelSheet(response,"新患者识别","新患者识别",new ExportNewPatient(),exportNewPatientList,null);
    }

    /**
     * Returns one page of visit records with the patient name, card number and narrator name
     * masked; the phone field is left as the mapper returned it.
     */
    @Override
    public Page<OutVisitRecordVo> selectOutVisitRecordList(OutVisitRecordDto dto) {
        Page<OutVisitRecordVo> page = new Page<>(dto.getCurrent(), dto.getSize());
        List<OutVisitRecordVo> outVisitRecordVos = admissionMapper.selectOutVisitRecordList(page,dto);
        for (OutVisitRecordVo record : outVisitRecordVos) {
            String patientName = HyposensitizationUtil.hyposensitizationForName(record.getPatientName());
            String cardNo = HyposensitizationUtil.hyposensitizationForCardNo(record.getCardNo());
            String narratorName = HyposensitizationUtil.hyposensitizationForName(record.getNarratorName());
            record.setPatientName(patientName);
            record.setCardNo(cardNo);
            record.setNarratorName(narratorName);
        }
        page.setRecords(outVisitRecordVos);
        return page;
    }

    /**
     * Registers a visit for later reception. Doctor and department come from the system service
     * first: a failed doctor or department lookup, or an empty department answer, returns an error
     * before anything is written, and the fetched names then replace those in the request.
     * Rollback is declared for BusinessException, on top of Spring's default rollback for any
     * unchecked exception.
     */
    @Override
    @Transactional(rollbackFor = BusinessException.class)
    public ResponseData registration(QuickTreatementDto quickTreatementDto) {
        SysDoctorDto sysDoctorDto = new SysDoctorDto();
        sysDoctorDto.setId(quickTreatementDto.getDoctorId());
        ResponseData<SysDoctorIdVo> sysDoctorIdVoResponseData = sysServiceFeign.doctorById(sysDoctorDto);
        if(Objects.isNull(sysDoctorIdVoResponseData) || !sysDoctorIdVoResponseData.isSuccess()){
            return ResponseData.error("查询医生信息失败{}", JSONObject.toJSONString(sysDoctorIdVoResponseData));
        }
        SysDoctorIdVo sysDoctorIdVo = sysDoctorIdVoResponseData.getData();
        SysDeptDto sysDeptDto = new SysDeptDto();
        sysDeptDto.setId(quickTreatementDto.getDeptId());
        ResponseData sysDepartmentVoResponseData = sysServiceFeign.deptInfoById(sysDeptDto);
        if(Objects.isNull(sysDepartmentVoResponseData) || !sysDepartmentVoResponseData.isSuccess()){
            return ResponseData.error("查询部门信息失败{}", JSONObject.toJSONString(sysDoctorIdVoResponseData));
        }
        // The department payload arrives untyped, so it is round-tripped through JSON text to map
        // it onto SysDepartmentVo.
        SysDepartmentVo sysDeptVo = JSON.parseObject(JSON.toJSONString(sysDepartmentVoResponseData.getData()), SysDepartmentVo.class);
        if(Objects.isNull(sysDeptVo)){
            return ResponseData.error("查询部门信息为空{}", JSONObject.toJSONString(sysDoctorIdVoResponseData));
        }
        quickTreatementDto.setDeptName(Objects.nonNull(sysDeptVo) ? sysDeptVo.getDepartmentName() : quickTreatementDto.getDeptName());
        quickTreatementDto.setDoctorName(Objects.nonNull(sysDoctorIdVo) ? sysDoctorIdVo.getUserName() : quickTreatementDto.getDoctorName());

        // checkPatient must run before buildAdmissionEntity, because the admission copies the
        // patient's id, name, card number, phone and record number from its result.
        PatientEntity patientEntity = checkPatient(quickTreatementDto);


        //回写预约状态
        if(!Objects.isNull(quickTreatementDto.getReservationId())){
            // A linked reservation is marked REGISTRATED through a partial entity that carries
            // only the id and the status.
            ReservationEntity reservation=new ReservationEntity();
            reservation.setId(quickTreatementDto.getReservationId());
            reservation.setStatus(ReservationStatusEnum.REGISTRATED.getValue());
            reservationMapper.updateById(reservation);
        }
        // buildAdmissionEntity sets no status; TO_BE_RECEIVED is applied just below, whereas
        // quickTreatement applies TREATNENTED to the same builder output.
        AdmissionEntity admission = buildAdmissionEntity(quickTreatementDto, patientEntity);

        //设置待接诊状态
        admission.setStatus(AdmissionStatusEnum.TO_BE_RECEIVED.getValue());


        //插入门类别表名称
        OutpatientTypeEntity outpatientTypeEntity = outpatientTypeMapper.queryOutpatientTypeByType(admission.getOutpatientType(), admission.getTenantId());
        //门类别名称
        admission.setOutpatientTypeName(outpatientTypeEntity.getOutpatientTypeName());

        // The archiving-timeout message is posted before the insert and before any fee order
        // exists.
        if (invokeOutArchivingFlag) {
            RabbitMqUtils.sendOutpatientArchivingTimeout(rabbitTemplate,JSON.toJSONString(admission));
        }

            // insert returns the number of rows written; a positive count takes the success path.
            if (admissionMapper.insert(admission) >0) {
                // compareTo(...) == 1 means the fee is strictly above zero, so a fee of 0.00 opens
                // no order, and later code treats a blank order number as a free registration. The
                // outpatient type lookup must find a row for the tenant, because its name and fee
                // are read directly.
                if(outpatientTypeEntity.getRegFee().compareTo(new BigDecimal(0)) == 1){
                    SaveOrderDto saveOrderDto = new SaveOrderDto();
                    saveOrderDto.setOperatorId(quickTreatementDto.getOperatorId());
                    saveOrderDto.setOperatorName(quickTreatementDto.getOperatorName());
                    saveOrderDto.setTenantId(quickTreatementDto.getTenantId());
                    saveOrderDto.setAdmissionId(admission.getId());
                    saveOrderDto.setOutpatientNo(admission.getOutpatientNo());
                    saveOrderDto.setPatientId(admission.getPatientId());
                    saveOrderDto.setPatientName(admission.getPatientName());
                    saveOrderDto.setMedicalRecordNo(admission.getMedicalRecordNo());
                    saveOrderDto.setOrderAmount(outpatientTypeEntity.getRegFee());
                    saveOrderDto.setActualOtherPayment(new BigDecimal("0"));
                    saveOrderDto.setRegTime(admission.getRegTime());
                    saveOrderDto.setPhone(admission.getPhone());
                    saveOrderDto.setPatientCardNo(admission.getPatientCardNo());
                    saveOrderDto.setSource(quickTreatementDto.getSource());
                    log.info("保存挂号订单入参{}", JSONObject.toJSONString(saveOrderDto));
                    // The order is saved as REGISTERED_ORDINARY_ORDERS with the type's fee as its
                    // amount and zero other payment, linked to the new admission by id and
                    // outpatient number.
                    outOrderService.saveOrder(OrderTypeEnum.REGISTERED_ORDINARY_ORDERS, saveOrderDto);
                }
                // 将门诊打印类型存入Redis,键为 门诊号+_isPrintReg,有效期30分钟
                admission.setIsPrintReg(quickTreatementDto.getIsPrintReg());
                // The flag is also stored on the returned admission just above, so the caller
                // receives it directly, while other readers go through this Redis key.
                redisUtil.set(admission.getOutpatientNo()+ "_isPrintReg",quickTreatementDto.getIsPrintReg() , 1800);

                // 发送RocketMQ门诊消息
                try {

                    // Display labels are filled after the insert, so they travel only in the
                    // message and the response: status through AdmissionStatusEnum, medical type
                    // codes "0" and "1", medical outpatient type codes "1" and "2", and source
                    // codes "1" and "2"; any other or blank code leaves its label null.
                    Integer status = admission.getStatus();

                    admission.setStatusName(AdmissionStatusEnum.getDesc(status));

                    String medicalType = admission.getMedicalType();
                    if(StringUtil.isNotBlank(medicalType)){
                        switch (medicalType) {
                            case "0": admission.setMedicalTypeName("否");
                                break;
                            case "1": admission.setMedicalTypeName("南昌医保");
                                break;
                            default:
                        }
                    }

                    String medicalOutpatientType = admission.getMedicalOutpatientType();
                    if(StringUtil.isNotBlank(medicalOutpatientType)){
                        switch (medicalOutpatientType) {
                            case "1": admission.setMedicalOutpatientTypeName("普通门诊");
                                break;
                            case "2": admission.setMedicalOutpatientTypeName("门诊慢特病");
                                break;
                            default:
                                break;
                        }
                    }
                    String source = admission.getSource();
                    if(StringUtil.isNotBlank(source)){
                        switch (source) {
                            case "1": admission.setSourceName("线下");
                                break;
                            case "2": admission.setSourceName("线上");
                                break;
                            default:
                                break;
                        }
                    }

                    // Here the message carries the full patient entity returned by checkPatient,
                    // with the admission attached as its admissionList; the other senders in this
                    // class build a bare patient holding only the id.
                    List<PatientEntity> list = new ArrayList<>();
                    List<AdmissionEntity> admissionEntityList = new ArrayList<>();
                    admissionEntityList.add(admission);
                    patientEntity.setAdmissionList(admissionEntityList);
                    String uuid = UUIDUtils.getRandom(15, true);
                    list.add(patientEntity);
                    String msg = JSONObject.toJSONString(list);
                    System.out.println("开始发送门诊信息");
                    // The send is asynchronous: the callbacks only log, and the surrounding catch
                    // only prints synchronous errors, so a failed send neither fails the request
                    // nor rolls back the insert and the order.
                    rocketMQProducer.asyncSendCallbackTimeoutLevel(admissionTopic, "TAG7", msg, new SendCallback() {
                        @Override
                        public void onSuccess(SendResult sendResult) {
                            logger.info("rocketMQ[发送【门诊】异步消息]成功 \n" + sendResult);
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            logger.info("rocketMQ[发送【门诊】异步消息]失败 \n" + throwable);
                        }
                    }, 5000, 1, uuid);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ResponseData.success(admission);
            }
            else{
                ExceptionUtils.createException(log, true, "500", "挂号失败！");

                // 将门诊打印类型存入Redis,键为 门诊号+_isPrintReg,有效期30分钟
                admission.setIsPrintReg(quickTreatementDto.getIsPrintReg());
                redisUtil.set(admission.getOutpatientNo() + "_isPrintReg", quickTreatementDto.getIsPrintReg(), 1800);

                // 发送RocketMQ门诊消息
                try {

                    Integer status = admission.getStatus();

                    admission.setStatusName(AdmissionStatusEnum.getDesc(status));

                    String medicalType = admission.getMedicalType();
                    if(StringUtil.isNotBlank(medicalType)){
                        switch (medicalType) {
                            case "0": admission.setMedicalTypeName("否");
                                break;
                            case "1": admission.setMedicalTypeName("南昌医保");
                                break;
                            default:
                        }
                    }

                    String medicalOutpatientType = admission.getMedicalOutpatientType();
                    if(StringUtil.isNotBlank(medicalOutpatientType)){
                        switch (medicalOutpatientType) {
                            case "1": admission.setMedicalOutpatientTypeName("普通门诊");
                                break;
                            case "2": admission.setMedicalOutpatientTypeName("门诊慢特病");
                                break;
                            default:
                        }
                    }

                    String source = admission.getSource();
                    if(StringUtil.isNotBlank(source)){
                        switch (source) {
                            case "1": admission.setSourceName("线下");
                                break;
                            case "2": admission.setSourceName("线上");
                                break;
                            default:
                        }
                    }
                    List<PatientEntity> list = new ArrayList<>();
                    List<AdmissionEntity> admissionEntityList = new ArrayList<>();
                    admissionEntityList.add(admission);
                    patientEntity.setAdmissionList(admissionEntityList);
                    String uuid = UUIDUtils.getRandom(15, true);
                    list.add(patientEntity);
                    String msg = JSONObject.toJSONString(list);
                    System.out.println("开始发送门诊信息");
                    rocketMQProducer.asyncSendCallbackTimeoutLevel(admissionTopic, "TAG7", msg, new SendCallback() {
                        @Override
                        public void onSuccess(SendResult sendResult) {
                            logger.info("rocketMQ[发送【门诊】异步消息]成功 \n" + sendResult);
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            logger.info("rocketMQ[发送【门诊】异步消息]失败 \n" + throwable);
                        }
                    }, 5000, 1, uuid);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return ResponseData.success(admission);
            }

    }

    /**
     * Registers and receives in one step: the admission is created already TREATNENTED, with the
     * visit time set to now. The doctor and department lookup is skipped, so the names in the
     * request are stored as sent, and no reservation status is touched. Rollback is declared for
     * any Exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResponseData<AdmissionPatientVo> quickTreatement(QuickTreatementDto quickTreatementDto) {
        //查询病人先，如果不存在就新建
        PatientEntity patientEntities = checkPatient(quickTreatementDto);
        AdmissionEntity admission = buildAdmissionEntity(quickTreatementDto, patientEntities);
        admission.setStatus(AdmissionStatusEnum.TREATNENTED.getValue());
        //插入就诊时间，接诊就是现在时间
        admission.setVisitTime(DateUtils.getCurrentDate());
        //插入门类别表名称
        OutpatientTypeEntity outpatientTypeEntity = outpatientTypeMapper.queryOutpatientTypeByType(admission.getOutpatientType(), admission.getTenantId());
        //门类别名称
        admission.setOutpatientTypeName(outpatientTypeEntity.getOutpatientTypeName());

        // Exactly one inserted row counts as success; the error response is returned without
        // throwing, so the transaction still commits the patient changes made by checkPatient.
        int insert = admissionMapper.insert(admission);
        if (insert != 1) {
            return ResponseData.error("接诊失败！");
        }
        //发送RocketMQ门诊消息

        try {

            Integer status = admission.getStatus();

            admission.setStatusName(AdmissionStatusEnum.getDesc(status));

            String medicalType = admission.getMedicalType();
            if(StringUtil.isNotBlank(medicalType)){
                switch (medicalType) {
                    case "0": admission.setMedicalTypeName("否");
                        break;
                    case "1": admission.setMedicalTypeName("南昌医保");
                        break;
                    default:
                }
            }

            String medicalOutpatientType = admission.getMedicalOutpatientType();
            if(StringUtil.isNotBlank(medicalOutpatientType)){
                switch (medicalOutpatientType) {
                    case "1": admission.setMedicalOutpatientTypeName("普通门诊");
                        break;
                    case "2": admission.setMedicalOutpatientTypeName("门诊慢特病");
                        break;
                    default:
                }
            }

            String source = admission.getSource();
            if(StringUtil.isNotBlank(source)){
                switch (source) {
                    case "1": admission.setSourceName("线下");
                        break;
                    case "2": admission.setSourceName("线上");
                        break;
                    default:
                }
            }

            List<PatientEntity> list = new ArrayList<>();
            List<AdmissionEntity> admissionEntityList = new ArrayList<>();
            admissionEntityList.add(admission);
            PatientEntity patientEntity = new PatientEntity();
            patientEntity.setId(admission.getPatientId());
            patientEntity.setAdmissionList(admissionEntityList);
            String uuid = UUIDUtils.getRandom(15, true);
            list.add(patientEntity);
            String msg = JSONObject.toJSONString(list);
            System.out.println("开始发送门诊信息");
            rocketMQProducer.asyncSendCallbackTimeoutLevel(admissionTopic, "TAG7", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【门诊】异步消息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【门诊】异步消息]失败 \n" + throwable);
                }
            }, 5000, 1, uuid);

        }catch (Exception e){
            e.printStackTrace();
        }

        // The fee order is saved after the message has been sent, under the same
        // strictly-above-zero fee rule as registration.
        if(outpatientTypeEntity.getRegFee().compareTo(new BigDecimal(0)) == 1){
            SaveOrderDto saveOrderDto = new SaveOrderDto();
                saveOrderDto.setOperatorId(quickTreatementDto.getOperatorId());
                saveOrderDto.setOperatorName(quickTreatementDto.getOperatorName());
                saveOrderDto.setTenantId(quickTreatementDto.getTenantId());
                saveOrderDto.setAdmissionId(admission.getId());
                saveOrderDto.setOutpatientNo(admission.getOutpatientNo());
                saveOrderDto.setPatientId(admission.getPatientId());
                saveOrderDto.setPatientName(admission.getPatientName());
                saveOrderDto.setMedicalRecordNo(admission.getMedicalRecordNo());
                saveOrderDto.setOrderAmount(outpatientTypeEntity.getRegFee());
                saveOrderDto.setActualOtherPayment(new BigDecimal("0"));
                saveOrderDto.setRegTime(admission.getRegTime());
                saveOrderDto.setPhone(admission.getPhone());
                saveOrderDto.setPatientCardNo(admission.getPatientCardNo());

            log.info("保存挂号订单入参{}",JSONObject.toJSONString(saveOrderDto));

            //保存挂号订单
            outOrderService.saveOrder(OrderTypeEnum.REGISTERED_ORDINARY_ORDERS,saveOrderDto);
        }

        //组装返回给前台的数据
        AdmissionPatientVo quickTreatementVo = new AdmissionPatientVo();
        // Sex "1" maps to 男 and every other value, null included, to 女; the remaining fields come
        // from the patient and the new admission.
        quickTreatementVo.setAge(patientEntities.getAge());
        quickTreatementVo.setBirthday(patientEntities.getBirthday());
        quickTreatementVo.setMedicalRecordNo(patientEntities.getMedicalRecordNo());
        quickTreatementVo.setPhone(patientEntities.getPhone());
        quickTreatementVo.setPatientId(patientEntities.getId());
        quickTreatementVo.setSex("1".equals(patientEntities.getSex()) ? "男" : "女");
        quickTreatementVo.setPatientName(patientEntities.getName());
        quickTreatementVo.setPatientCardNo(patientEntities.getCardNo());
        quickTreatementVo.setOutpatientType(admission.getOutpatientType());
        quickTreatementVo.setMedicalType(admission.getMedicalType());
        quickTreatementVo.setOutpatientNo(admission.getOutpatientNo());
        quickTreatementVo.setWaitNo(admission.getWaitNo());
        quickTreatementVo.setChronicDisease(patientEntities.getChronicDisease());
        quickTreatementVo.setMedicalOutpatientType(admission.getMedicalOutpatientType());

        // Posted last here, after the insert, the message and the fee order have all completed.
        if (invokeOutArchivingFlag) {
            RabbitMqUtils.sendOutpatientArchivingTimeout(rabbitTemplate, JSON.toJSONString(admission));
        }
        return ResponseData.success(quickTreatementVo);
    }

    /**
     * Unpaged; the DTO's filters go to the mapper, and the list is wrapped as a success response
     * even when empty.
     */
    @Override
    public ResponseData queryTodayAdmissionPatient(QueryAdmissionPatientDto queryAdmissionPatientDto) {
        List<AdmissionPatientVo> admissionPatientVos=admissionMapper.queryTodayAdmissionPatient(queryAdmissionPatientDto);
        return ResponseData.success(admissionPatientVos);
    }

    /**
     * PageHelper.startPage binds paging to the next query on this thread only, so it must stay
     * immediately before the mapper call. The long total is converted to int through a string,
     * which throws NumberFormatException above Integer.MAX_VALUE.
     */
    @Override
    public ResponseData<PageResult<AdmissionPatientVo>> queryHistoryAdmissionPatient(QueryAdmissionDto queryAdmissionDto) {
        PageHelper.startPage(queryAdmissionDto.getCurrent(),queryAdmissionDto.getSize());
        List<AdmissionPatientVo> admissionList = admissionMapper.queryHistoryAdmissionPatient(queryAdmissionDto);
        PageInfo<AdmissionPatientVo> pageInfo = new PageInfo<AdmissionPatientVo>(admissionList);
        PageResult<AdmissionPatientVo> pageResult = new PageResult<>(queryAdmissionDto.getCurrent(), queryAdmissionDto.getSize());
        pageResult.setTotal(Integer.parseInt(String.valueOf(pageInfo.getTotal())));
        pageResult.setPages(pageInfo.getPages());
        pageResult.setRecords(admissionList);
        pageResult.setCurrent(queryAdmissionDto.getCurrent());
        pageResult.setSize(queryAdmissionDto.getSize());
        return ResponseData.success(pageResult);
    }

    /**
     * 预约转接诊
     * @param directReceptionDto   预约转接诊信息保存入参
     * @return 直接返回接诊成功
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResponseData<String> directReception(DirectReceptionDto directReceptionDto) {
        // Looks up the admission by outpatient number; selectOne throws if several rows match.
        // Archived and already-received admissions return success with a message and change
        // nothing, so repeating the call after a reception has no further effect.
        QueryWrapper<AdmissionEntity> queryWrapperAdmission = new QueryWrapper<>();
        queryWrapperAdmission.eq("outpatient_no", directReceptionDto.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(queryWrapperAdmission);
        if (ObjectUtils.isEmpty(admissionEntity)) {
            return ResponseData.error("挂号信息查询失败！");
        }
        if(AdmissionStatusEnum.ARCHIVED.getValue().equals(admissionEntity.getStatus())) {
            return ResponseData.success(AdmissionStatusEnum.ARCHIVED.getDesc());
        }
        if (AdmissionStatusEnum.TREATNENTED.getValue().equals(admissionEntity.getStatus())) {
            return ResponseData.success("已经接诊");
        }
        //线上挂号单不能在线下操作
        if(AdmissionSourceEnum.ONLINE.getValue().equals(admissionEntity.getSource())&&!AdmissionSourceEnum.ONLINE.getValue().equals(directReceptionDto.getSource())){
            return ResponseData.error("此挂号单为线上单,暂时不能在线下接诊,请勿操作!");
        }
        // The whole loaded row is written back with the new status and visit time, and a linked
        // reservation is then marked TREATNENTED.
        admissionEntity.setStatus(AdmissionStatusEnum.TREATNENTED.getValue());
        admissionEntity.setVisitTime(DateUtils.getCurrentDate());
        admissionMapper.updateById(admissionEntity);
        //更新预约信息
        if(!Objects.isNull(admissionEntity.getReservationId())){
            ReservationEntity reservation=new ReservationEntity();
            reservation.setId(admissionEntity.getReservationId());
            reservation.setStatus(ReservationStatusEnum.TREATNENTED.getValue());
            reservationMapper.updateById(reservation);
        }

        try {

            Integer status = admissionEntity.getStatus();

            admissionEntity.setStatusName(AdmissionStatusEnum.getDesc(status));

            String medicalType = admissionEntity.getMedicalType();
            if(StringUtil.isNotBlank(medicalType)){
                switch (medicalType) {
                    case "0": admissionEntity.setMedicalTypeName("否");
                        break;
                    case "1": admissionEntity.setMedicalTypeName("南昌医保");
                        break;
                    default:
                }
            }

            String medicalOutpatientType = admissionEntity.getMedicalOutpatientType();
            if(StringUtil.isNotBlank(medicalOutpatientType)){
                switch (medicalOutpatientType) {
                    case "1": admissionEntity.setMedicalOutpatientTypeName("普通门诊");
                        break;
                    case "2": admissionEntity.setMedicalOutpatientTypeName("门诊慢特病");
                        break;
                    default:
                }
            }

            String source = admissionEntity.getSource();
            if(StringUtil.isNotBlank(source)){
                switch (source) {
                    case "1": admissionEntity.setSourceName("线下");
                        break;
                    case "2": admissionEntity.setSourceName("线上");
                        break;
                    default:
                }
            }

            List<PatientEntity> list = new ArrayList<>();
            List<AdmissionEntity> admissionEntityList = new ArrayList<>();
            admissionEntityList.add(admissionEntity);
            PatientEntity patientEntity = new PatientEntity();
            patientEntity.setId(admissionEntity.getPatientId());
            patientEntity.setAdmissionList(admissionEntityList);
            String uuid = UUIDUtils.getRandom(15, true);
            list.add(patientEntity);
            String msg = JSONObject.toJSONString(list);
            System.out.println("开始发送门诊信息");
            rocketMQProducer.asyncSendCallbackTimeoutLevel(admissionTopic, "TAG7", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【门诊】异步消息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【门诊】异步消息]失败 \n" + throwable);
                }
            }, 5000, 1, uuid);

        }catch (Exception e){
            e.printStackTrace();
        }

            return ResponseData.success("接诊完成");
    }

    /**
     * 手动归档患者
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResponseData<String> archiving(OutpatientInfomationDto parameter) {
        //查询挂号实体对象
        QueryWrapper<AdmissionEntity> query = new QueryWrapper<>();
        // Moves an admission to ARCHIVED from any other status. The online-source rule matches
        // reception but is checked with SourceEnum against the request's operatorSource. An update
        // that touches no row throws RunDisplayException, which rolls back under rollbackFor
        // Exception.
        query.eq("outpatient_no", parameter.getOutpatientNo());
        AdmissionEntity admissionEntity = admissionMapper.selectOne(query);
        if (admissionEntity == null) {
            return ResponseData.error("挂号信息查询失败!");
        }
        if (AdmissionStatusEnum.ARCHIVED.getValue().equals(admissionEntity.getStatus())) {
            return ResponseData.error(AdmissionStatusEnum.ARCHIVED.getDesc() + "不允许操作！");
        }

        //线上挂号单不能在线下操作
        if(SourceEnum.ONLINE.getValue().equals(admissionEntity.getSource())&&!SourceEnum.ONLINE.getValue().equals(parameter.getOperatorSource())){
            return ResponseData.error("抱歉，线上挂号单暂时无法在线下操作！");
        }
        admissionEntity.setStatus(AdmissionStatusEnum.ARCHIVED.getValue());
        admissionEntity.setUpdateId(parameter.getOperatorId());
        int size = admissionMapper.updateById(admissionEntity);
        if(size<1){
            throw new RunDisplayException("归档失败！");
        }
        try {

            Integer status = admissionEntity.getStatus();

            admissionEntity.setStatusName(AdmissionStatusEnum.getDesc(status));

            String medicalType = admissionEntity.getMedicalType();
            if(StringUtil.isNotBlank(medicalType)){
                switch (medicalType) {
                    case "0": admissionEntity.setMedicalTypeName("否");
                        break;
                    case "1": admissionEntity.setMedicalTypeName("南昌医保");
                        break;
                    default:
                }
            }

            String medicalOutpatientType = admissionEntity.getMedicalOutpatientType();
            if(StringUtil.isNotBlank(medicalOutpatientType)){
                switch (medicalOutpatientType) {
                    case "1": admissionEntity.setMedicalOutpatientTypeName("普通门诊");
                        break;
                    case "2": admissionEntity.setMedicalOutpatientTypeName("门诊慢特病");
                        break;
                    default:
                }
            }

            String source = admissionEntity.getSource();
            if(StringUtil.isNotBlank(source)){
                switch (source) {
                    case "1": admissionEntity.setSourceName("线下");
                        break;
                    case "2": admissionEntity.setSourceName("线上");
                        break;
                    default:
                }
            }

            List<PatientEntity> list = new ArrayList<>();
            List<AdmissionEntity> admissionEntityList = new ArrayList<>();
            admissionEntityList.add(admissionEntity);
            PatientEntity patientEntity = new PatientEntity();
            patientEntity.setId(admissionEntity.getPatientId());
            patientEntity.setAdmissionList(admissionEntityList);
            String uuid = UUIDUtils.getRandom(15, true);
            list.add(patientEntity);
            String msg = JSONObject.toJSONString(list);
            System.out.println("开始发送门诊信息");
            rocketMQProducer.asyncSendCallbackTimeoutLevel(admissionTopic, "TAG7", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【门诊】异步消息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【门诊】异步消息]失败 \n" + throwable);
                }
            }, 5000, 1, uuid);

        }catch (Exception e){
            e.printStackTrace();
        }

        return ResponseData.success("归档完成!");
    }

    @Override
    public ResponseData<String> archivingByDate(Date nowDate){
        return null;
    }

    /**
     * Assembles the registration slip; the mapper accepts either an admission id or an outpatient
     * number. The fee comes from the normal-status order with the admission's order number, and is
     * zero when no such order exists.
     */
    @Override
    public ResponseData<RegFormDataVo> regFormData(String admIdOrOutpatientNo, Integer tenantId) {

        AdmissionEntity admission = admissionMapper.queryAdmissionByIdOrOutpatientNo(admIdOrOutpatientNo,tenantId);
        if(Objects.isNull(admission)){
            return ResponseData.error("查询挂号数据失败，请检查参数！");
        }
        RegFormDataVo regFormDataVo = new RegFormDataVo();
        BeanUtils.copyProperties(admission,regFormDataVo);
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper();
        queryWrapper.eq("status", OutpatientDataStatusEnum.NORMAL.getValue()).eq("order_no", admission.getOrderNo());
        OutOrder order = outOrderMapper.selectOne(queryWrapper);
        if(!Objects.isNull(order)){
            regFormDataVo.setRegFee(order.getOrderAmount());
            // Payment details are added only when the order is fully paid and also carries a pay
            // order number.
            if(PaymentStatusEnum.PAYMENT_COMPLETED.getValue().equals(order.getPaymentStatus()) && !Objects.isNull(order.getPayOrderNo())){
                QueryWrapper<OutOrderPayment> queryOrderWrapper = new QueryWrapper<>();
                queryOrderWrapper.eq("status",PaymentRecordsStatusEnum.STATUS_NORMAL.getValue()).eq("pay_order_no",order.getPayOrderNo());
                OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(queryOrderWrapper);
                regFormDataVo.setCheckerName(outOrderPayment.getCheckerName());
                regFormDataVo.setPaymentStatus(outOrderPayment.getPaymentStatus());
                regFormDataVo.setOwnPayAmt(outOrderPayment.getTotalAmount());
                // copyProperties runs after the three explicit setters, so any payment property
                // with a matching name and type overwrites earlier values; the medicare branch
                // below then overrides the medical type, balance and own-pay amount again.
                BeanUtils.copyProperties(outOrderPayment,regFormDataVo);
                //医保结算时取医保结算信息中的余额和个人现金支付
                if(SettlementMethodEnum.STATUS_MEDICARE_STTLE.getValue().equals(outOrderPayment.getSettlementMethod()) ||
                        SettlementMethodEnum.STATUS_MEDICARE_STTLE_PRVN.getValue().equals(outOrderPayment.getSettlementMethod())){
                    // Both medicare settlement methods read the settlement record by the payment's
                    // setlId, and its med_type, balance and personal cash payment replace the
                    // values taken from the payment.
                    HsSettlementInfoEntity hsSettlementInfoEntity = hsSettlementInfoMapper.queryHsSettlmentInfo(outOrderPayment.getSetlId());
                    regFormDataVo.setMedicalType(hsSettlementInfoEntity.getMed_type());
                    regFormDataVo.setBalc(hsSettlementInfoEntity.getBalc());
                    regFormDataVo.setOwnPayAmt(hsSettlementInfoEntity.getPsn_cash_pay());
                }
                // The total is balance plus own payment: a balance of 20.00 and an own payment of
                // 5.00 give 25.00. Both must be non-null at this point, since BigDecimal.add
                // rejects null.
                regFormDataVo.setRegFeeTotal(regFormDataVo.getBalc().add(regFormDataVo.getOwnPayAmt()));

            }
        }else{
            // With no normal order, the slip shows a zero fee and carries no payment details.
            regFormDataVo.setRegFee(new BigDecimal(0.00));
        }
        return ResponseData.success(regFormDataVo);
    }

    /**
     * 根据门诊号查询挂号信息
     * @param outpatientNo 门诊号
     * @param tenantId 租户id
     * @return
     */
    @Override
    public ResponseData<AdmissionDetailVo> queryByOutpatientNo(String outpatientNo, Integer tenantId) {
        // Copies the admission onto the detail view and attaches the full patient record. Spring's
        // copyProperties rejects a null source with IllegalArgumentException, so an unknown
        // outpatient number ends in an exception rather than an error response.
        AdmissionDetailVo admissionDetailVo=new AdmissionDetailVo();
        AdmissionEntity admissionEntity=admissionMapper.queryAdmissionByOutpatientNo(outpatientNo,tenantId);
        BeanUtils.copyProperties(admissionEntity,admissionDetailVo);
        PatientEntity patientEntity= patientMapper.queryById( admissionEntity.getPatientId());
        admissionDetailVo.setPatientEntity(patientEntity);
        return ResponseData.success(admissionDetailVo);
    }

    /**
     * 查询门诊类别的挂号费
     * @param outpatientType 门诊类别值
     * @param tenantId 租户id
     * @return
     */
    @Override
    public ResponseData queryRegFee(String outpatientType, Integer tenantId) {
        // Returns the whole outpatient type row, fee included, as the response data; a missing
        // type gives a success response with null data.
        OutpatientTypeEntity outpatientTypeEntity=outpatientTypeMapper.queryOutpatientTypeByType(outpatientType,tenantId);
        return ResponseData.success(outpatientTypeEntity);
    }

    /**
     * 构建挂号实体
     *
     * @param quickTreatementDto 快捷门诊信息,前台匹配好的
     * @param patientEntities    病人
     * @return admission
     */
    private AdmissionEntity buildAdmissionEntity(QuickTreatementDto quickTreatementDto, PatientEntity patientEntities) {
        // Fills an unsaved admission from the request and the patient; the callers set the status,
        // the visit time and the outpatient type name from the type table. Registration time is
        // now. The source defaults to offline and is replaced only by the online, public-account
        // and network-hospital values, so any other source is stored as offline. Creator fields
        // are set only for a non-null, non-zero operator id.
        AdmissionEntity admission = new AdmissionEntity();
        admission.setDeptId(quickTreatementDto.getDeptId());
        admission.setDeptName(quickTreatementDto.getDeptName());
        admission.setDoctorId(quickTreatementDto.getDoctorId());
        //生成门诊号和候诊号（候诊号按医生计数，须先有医生ID）
        generateOutpatientNoAndWaitNo(admission);
        admission.setDoctorName(quickTreatementDto.getDoctorName());
        admission.setMedicalRecordNo(patientEntities.getMedicalRecordNo());
        admission.setMedicalType(quickTreatementDto.getMedicalType());
        admission.setMedicalOutpatientType(quickTreatementDto.getMedicalOutpatientType());
        admission.setOutpatientTypeName(quickTreatementDto.getOutpatientTypeName());
        admission.setPatientName(patientEntities.getName());
        admission.setPatientCardNo(patientEntities.getCardNo());
        admission.setPhone(patientEntities.getPhone());
        admission.setPatientId(patientEntities.getId());
        admission.setOutpatientType(quickTreatementDto.getOutpatientType());
        admission.setMedicalRecordNo(patientEntities.getMedicalRecordNo());
        admission.setRemark(quickTreatementDto.getRemark());
        admission.setTenantId(quickTreatementDto.getTenantId());
        admission.setRegTime(DateUtils.getCurrentDate());
        //设置基本的就诊来源信息
        admission.setSource(AdmissionSourceEnum.OFFINE.getValue());

        //插入次候诊病人数量
        admission.setReadyVisitCount(quickTreatementDto.getReadyVisitCount());


        if (quickTreatementDto.getOperatorId() == null || quickTreatementDto.getOperatorId() == 0) {
            //没有操作人id
        } else {
            admission.setCreateId(quickTreatementDto.getOperatorId());
            admission.setCreateName(quickTreatementDto.getOperatorName());
        }

        //根据前台传入的来源设置就诊来源,默认线下
        if (AdmissionSourceEnum.ONLINE.getValue().equals(quickTreatementDto.getSource())) {
            admission.setSource(AdmissionSourceEnum.ONLINE.getValue());
        } else if (AdmissionSourceEnum.PUBLIC_ACCOUNT.getValue().equals(quickTreatementDto.getSource())) {
            //公众号挂号
            admission.setSource(AdmissionSourceEnum.PUBLIC_ACCOUNT.getValue());
        } else if (AdmissionSourceEnum.NET_HOSPITAL.getValue().equals(quickTreatementDto.getSource())) {
            //网络医院挂号
            admission.setSource(AdmissionSourceEnum.NET_HOSPITAL.getValue());
        }

        admission.setReservationId(quickTreatementDto.getReservationId());

        admission.setHospitalName(quickTreatementDto.getHospitalName());

        //年龄信息
        admission.setPatientAge(quickTreatementDto.getAge());

        //性别信息
        admission.setPatientSex(quickTreatementDto.getSex());
        return admission;
    }

    /**
     * 验证患者身份证信息是不是对的
     * 患者是否存在
     * @param quickTreatementDto
     * @return
     */
    private PatientEntity checkPatient(QuickTreatementDto quickTreatementDto) {
        // Validates the name and card number, then upserts the patient by card number within the
        // tenant. A card-check status code other than "01" goes to ExceptionUtils.createException
        // with the check's message. An existing patient must carry exactly the requested name
        // (String.equals, so spacing and case count) and then has its details overwritten from the
        // request; a new patient is inserted through PatientService. Both paths publish the saved
        // record to patientTopic with tag TAG3 and return it.
        CheckCardNoCorrectnessDto dto = new CheckCardNoCorrectnessDto();
        dto.setName(quickTreatementDto.getName());
        dto.setCardNo(quickTreatementDto.getCardNo());
        CheckCardNoCorrectnessVo vo = patientService.checkCardNoCorrectness(dto);
        if (!"01".equals(vo.getStatusCode())) {
            ExceptionUtils.createException(logger, true, "500", vo.getMessage());
        }
        //通过身份证号码查询患者
        PatientEntity patientEntity = patientMapper.queryPatientByCardNoAndTenantId(quickTreatementDto.getCardNo(), quickTreatementDto.getTenantId());
        //不存在就创建，存在就更新患者信息
        PatientEntity entity = new PatientEntity();
        if (!Objects.isNull(patientEntity)) {
            //判断姓名是否与已有患者匹配
            if(!quickTreatementDto.getName().equals(patientEntity.getName())){
                ExceptionUtils.createException(logger,true,"500","患者姓名和身份证号码不匹配！");
            }

            // Each listed field is replaced from the request, tenant id included; the stored
            // source is kept, whereas the insert path sets it from the request.
            patientEntity.setTenantId(quickTreatementDto.getTenantId());
            patientEntity.setName(quickTreatementDto.getName());
            patientEntity.setPhone(quickTreatementDto.getPhone());
            patientEntity.setSex(quickTreatementDto.getSex());
            patientEntity.setCardType(quickTreatementDto.getCardType());
            patientEntity.setCardNo(quickTreatementDto.getCardNo());
            patientEntity.setAge(quickTreatementDto.getAge());
            patientEntity.setRemark(quickTreatementDto.getPatientRemark());
            patientEntity.setBirthday(quickTreatementDto.getBirthday());
            patientEntity.setCardSn(quickTreatementDto.getCardSn());
            patientEntity.setSocialCardNo(quickTreatementDto.getSocialCardNo());
            patientEntity.setSocialCardInfo(quickTreatementDto.getSocialCardInfo());
            patientEntity.setChronicDiseaseCode(quickTreatementDto.getChronicDiseaseCode());
            patientEntity.setChronicDisease(quickTreatementDto.getChronicDisease());
            patientEntity.setUpdateTime(new Date());
            patientMapper.updateById(patientEntity);

            String uuid = UUIDUtils.getRandom(15, true);
            List<PatientEntity> patientList = new ArrayList<>();
            patientList.add(patientEntity);
            String msg = JSONObject.toJSONString(patientList);
            rocketMQProducer.asyncSendCallbackTimeoutLevel(patientTopic, "TAG3", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【患者档案】异步消息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【患者档案】异步消息]失败 \n" + throwable);
                }
            }, 5000, 1, uuid);

            return patientEntity;
        } else {
            entity.setTenantId(quickTreatementDto.getTenantId());
            entity.setName(quickTreatementDto.getName());
            entity.setPhone(quickTreatementDto.getPhone());
            entity.setSex(quickTreatementDto.getSex());
            entity.setCardType(quickTreatementDto.getCardType());
            entity.setCardNo(quickTreatementDto.getCardNo());
            entity.setAge(quickTreatementDto.getAge());
            entity.setRemark(quickTreatementDto.getPatientRemark());
            entity.setBirthday(quickTreatementDto.getBirthday());
            entity.setCardSn(quickTreatementDto.getCardSn());
            entity.setSocialCardNo(quickTreatementDto.getSocialCardNo());
            entity.setSocialCardInfo(quickTreatementDto.getSocialCardInfo());
            entity.setChronicDiseaseCode(quickTreatementDto.getChronicDiseaseCode());
            entity.setChronicDisease(quickTreatementDto.getChronicDisease());
            entity.setSource(quickTreatementDto.getSource());
            patientService.insert(entity);
            // The creation time is set after the insert, so it appears in the published message.
            entity.setCreateTime(new Date());

            String uuid = UUIDUtils.getRandom(15, true);
            List<PatientEntity> patientList = new ArrayList<>();
            patientList.add(entity);
            String msg = JSONObject.toJSONString(patientList);
            rocketMQProducer.asyncSendCallbackTimeoutLevel(patientTopic, "TAG3", msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    logger.info("rocketMQ[发送【患者档案】异步消息]成功 \n" + sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    logger.info("rocketMQ[发送【患者档案】异步消息]失败 \n" + throwable);
                }
            }, 5000, 1, uuid);

            return entity;
        }
    }

    /**
     * 生成门诊号和候诊号
     *
     * @param admission 挂号
     * @return
     */
    private synchronized AdmissionEntity generateOutpatientNoAndWaitNo(AdmissionEntity admission) {
        //生成门诊号
        admission.setOutpatientNo(RandomCodeUtils.getOutPatientNo());
        //生成候诊号
        Object waitNoObj = redisUtil.get(WAIT_NO_PREX + DateUtils.getCurrentDate("yyyy-MM-dd") + "|" + admission.getDoctorId());
        // The visit number comes from RandomCodeUtils. The wait number is a read-increment-write
        // on a Redis counter, which synchronized keeps from interleaving among threads using this
        // bean. A missing counter is seeded with 0 for 24 hours, so a doctor's first registration
        // of the day gets wait number 1.
        if (Objects.isNull(waitNoObj)) {
            waitNoObj = 0;
            redisUtil.set(WAIT_NO_PREX + DateUtils.getCurrentDate("yyyy-MM-dd") + "|" + admission.getDoctorId(), 0, 24 * 60 * 60);
        }
        // Worked case: the counter holds 2 after two registrations for this doctor today, so this
        // one gets 3 and 3 is written back; each write resets the key's lifetime to 24 hours.
        Integer waitNo = Integer.parseInt(waitNoObj.toString()) + 1;
        admission.setWaitNo(waitNo);
        redisUtil.set(WAIT_NO_PREX + DateUtils.getCurrentDate("yyyy-MM-dd") + "|" + admission.getDoctorId(), waitNo, 24 * 60 * 60);
        return admission;
    }

    /**
     * 根据id删除挂号
     *
     * @param id 挂号id
     * @return
     */
    @Override
    public ResponseData deleteById(int id) {
        // Loads the row before deleting so its order number is still known. When the delete
        // removes a row, the order with that number is hard-deleted too, unless the number is
        // blank, as for a free registration; no refund or reservation handling happens here.
        AdmissionEntity admission = admissionMapper.selectById(id);
        if (admissionMapper.deleteById(id) > 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("order_no", admission.getOrderNo());
            //免费挂号无订单
            if (StringUtil.isNotBlank(admission.getOrderNo())) {
                outOrderMapper.deleteByMap(map);
            }
            return ResponseData.success();
        } else {
            return ResponseData.error("操作失败，请检查参数！");
        }
    }

    /**
     * 根据id修改挂号信息
     *
     * @param admission 挂号
     * @return 结果
     */
    @Override
    public ResponseData updateById(AdmissionEntity admission) {
        // Saves a client-supplied admission under cancellation rules. The online check reads the
        // stored row's source, while the fee lookup uses the outpatient type and tenant in the
        // request, so the request must carry both. With a zero fee, the cancel time is set
        // whatever the new status. With a positive fee, a doctor or patient cancellation needs a
        // normal refund record for the order unless the order number is blank, and its status
        // becomes RETIRMENT. Other statuses are saved as sent.
        AdmissionEntity orderAdm = admissionMapper.selectById(admission.getId());
        //线上挂号单不能在线下操作
        if (AdmissionSourceEnum.ONLINE.getValue().equals(orderAdm.getSource()) && !AdmissionSourceEnum.ONLINE.getValue().equals(admission.getOperatorSource())) {
            return ResponseData.error("此挂号单为线上单，暂时无法在线下操作！");
        }
        //根据挂号费是不是为零，来判断当前挂号单的取消状态
        OutpatientTypeEntity outpatientTypeEntity = outpatientTypeMapper.queryOutpatientTypeByType(admission.getOutpatientType(), admission.getTenantId());
        //挂号费为0时直接设置取消时间
        if (0 == outpatientTypeEntity.getRegFee().compareTo(BigDecimal.ZERO)) {
            admission.setCancelTime(DateUtils.getCurrentDate());
        } else if (AdmissionStatusEnum.DOCTOR_CANCEL.getValue().equals(admission.getStatus()) || AdmissionStatusEnum.PATIENT_CANCEL.getValue().equals(admission.getStatus())) {
            QueryWrapper<OutOrderPaymentRecord> outOrderPaymentRecordQueryWrapper = new QueryWrapper<>();
            outOrderPaymentRecordQueryWrapper.eq("status",PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            outOrderPaymentRecordQueryWrapper.eq("operation_type",OperationTypeEnum.PAYMENT_REFUND.getValue());
            outOrderPaymentRecordQueryWrapper.eq("order_no",orderAdm.getOrderNo());
            OutOrderPaymentRecord outOrderPaymentRecord = outOrderPaymentRecordMapper.selectOne(outOrderPaymentRecordQueryWrapper);
            //有挂号费的，都需要在完成退款操作之后，才能进行取消挂号单操作
            String orderNo = orderAdm.getOrderNo();
            // A missing refund record blocks the cancellation only while the stored admission has
            // an order number.
            if(Objects.isNull(outOrderPaymentRecord) && StringUtil.isNotBlank(orderNo)){
                return ResponseData.error("操作失败，请先退款！");
            }
            admission.setCancelTime(DateUtils.getCurrentDate());
            admission.setStatus(AdmissionStatusEnum.RETIRMENT.getValue());
        }
        if (admissionMapper.updateById(admission) > 0) {
            //修改成功，发送RocketMQ门诊消息
            try {

                // The row is reloaded to get every column for the message, and the request's
                // cancel time, status and updater are then copied over it so the message shows
                // this request's values.
                AdmissionEntity admissionEntity = admissionMapper.selectOne(Wrappers.<AdmissionEntity>lambdaQuery()
                        .eq(AdmissionEntity::getId, admission.getId()));

                admissionEntity.setCancelTime(admission.getCancelTime());
                admissionEntity.setStatus(admission.getStatus());
                admissionEntity.setUpdateId(admission.getUpdateId());
                admissionEntity.setUpdateName(admission.getUpdateName());

                Integer status = admissionEntity.getStatus();

                admissionEntity.setStatusName(AdmissionStatusEnum.getDesc(status));

                String medicalType = admissionEntity.getMedicalType();
                if(StringUtil.isNotBlank(medicalType)){
                    switch (medicalType) {
                        case "0": admissionEntity.setMedicalTypeName("否");
                            break;
                        case "1": admissionEntity.setMedicalTypeName("南昌医保");
                            break;
                        default:
                    }
                }

                String medicalOutpatientType = admissionEntity.getMedicalOutpatientType();
                if(StringUtil.isNotBlank(medicalOutpatientType)){
                    switch (medicalOutpatientType) {
                        case "1": admissionEntity.setMedicalOutpatientTypeName("普通门诊");
                            break;
                        case "2": admissionEntity.setMedicalOutpatientTypeName("门诊慢特病");
                            break;
                        default:
                    }
                }

                String source = admissionEntity.getSource();
                if(StringUtil.isNotBlank(source)){
                    switch (source) {
                        case "1": admissionEntity.setSourceName("线下");
                            break;
                        case "2": admissionEntity.setSourceName("线上");
                            break;
                        default:
                    }
                }

                List<PatientEntity> list = new ArrayList<>();
                List<AdmissionEntity> admissionEntityList = new ArrayList<>();
                admissionEntityList.add(admissionEntity);
                PatientEntity patientEntity = new PatientEntity();
                patientEntity.setId(admissionEntity.getPatientId());
                patientEntity.setAdmissionList(admissionEntityList);
                String uuid = UUIDUtils.getRandom(15, true);
                list.add(patientEntity);
                String msg = JSONObject.toJSONString(list);
                System.out.println("开始发送门诊信息");
                rocketMQProducer.asyncSendCallbackTimeoutLevel(admissionTopic, "TAG7", msg, new SendCallback() {
                    @Override
                    public void onSuccess(SendResult sendResult) {
                        logger.info("rocketMQ[发送【门诊】异步消息]成功 \n" + sendResult);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        logger.info("rocketMQ[发送【门诊】异步消息]失败 \n" + throwable);
                    }
                }, 5000, 1, uuid);

            }catch (Exception e){
                e.printStackTrace();
            }

            return ResponseData.success();
        } else {
            return ResponseData.error("操作失败，请检查参数！");
        }
    }

    /**
     * 根据id查询挂号详情
     *
     * @param id 挂号id
     * @return 挂号详情
     */
    @Override
    public ResponseData<AdmissionDetailVo> queryById(int id) {
        // Same shape as queryByOutpatientNo but keyed by id; a missing id makes copyProperties
        // throw IllegalArgumentException.
        AdmissionDetailVo admissionDetailVo = new AdmissionDetailVo();
        AdmissionEntity admission = admissionMapper.selectById(id);
        BeanUtils.copyProperties(admission, admissionDetailVo);
        PatientEntity patientEntity = patientMapper.queryById(admission.getPatientId());
        admissionDetailVo.setPatientEntity(patientEntity);
        return ResponseData.success(admissionDetailVo);
    }

    /**
     * 根据姓名/就诊号/手机号/患者id/接诊状态/开始日期/结束日期查询当前租户的就诊患者
     *
     * @param queryAdmissionDto 入参
     * @return 就诊患者
     */
    @Override
    public ResponseData<PageResult<AdmissionPatientVo>> queryAdmission(QueryAdmissionDto queryAdmissionDto) {
        // Paged like queryHistoryAdmissionPatient; startPage must stay immediately before the
        // mapper call so it binds to this query.
        PageHelper.startPage(queryAdmissionDto.getCurrent(), queryAdmissionDto.getSize());
        List<AdmissionPatientVo> admissionPatientVos = admissionMapper.queryAdmission(queryAdmissionDto);
        PageInfo<AdmissionPatientVo> pageInfo = new PageInfo<AdmissionPatientVo>(admissionPatientVos);
        PageResult<AdmissionPatientVo> pageResult = new PageResult<>(queryAdmissionDto.getCurrent(), queryAdmissionDto.getSize());
        pageResult.setTotal(Integer.parseInt(String.valueOf(pageInfo.getTotal())));
        pageResult.setPages(pageInfo.getPages());
        pageResult.setRecords(admissionPatientVos);
        pageResult.setCurrent(queryAdmissionDto.getCurrent());
        pageResult.setSize(queryAdmissionDto.getSize());
        return ResponseData.success(pageResult);
    }


    @Override
    @Transactional
    public Integer cancelRegist(AdmissionEntity admission) {

        AdmissionEntity orderAdm = admissionMapper.selectById(admission.getId());

        //线上挂号单不能在线下操作
        if (AdmissionSourceEnum.ONLINE.getValue().equals(orderAdm.getSource()) && !AdmissionSourceEnum.ONLINE.getValue().equals(admission.getOperatorSource())){
            // An online registration is cancelled here only when the request's operatorSource is
            // online as well.
            throw new BusinessException("此挂号单为线上单，暂时无法在线下操作！");
        }

        //订单状态置为删除
        OutOrder order = new OutOrder();
        order.setOrderNo(orderAdm.getOrderNo());
        order.setStatus(OutpatientDataStatusEnum.DELETE.getValue());
        int orderUpdateRows = outOrderMapper.updateByOrderNo(order);
        if(orderUpdateRows == 0 && StringUtil.isNotBlank(orderAdm.getOrderNo())){
            throw new BusinessException("取消登记失败");
        }
        //删除挂号记录
       int admissionUpdateRows = admissionMapper.deleteById(admission.getId());
        if(admissionUpdateRows == 0){
            throw new BusinessException("取消登记失败");
        }
        return 1;
    }


    /**
     * Cancels according to the fee order's payment state. With no normal-status order, or one
     * pending payment, the order is soft-deleted and the admission and any reservation are
     * deleted. With a completed payment, only an admission still TO_BE_RECEIVED may go: the
     * payment is refunded by its method, then the admission becomes RETIRMENT and the reservation
     * CANCEL. Any other payment state changes nothing and still returns 1.
     */
    @Override
    @Transactional
    public Integer cancelRegistration(AdmissionEntity admission) {
        AdmissionEntity orderAdm = admissionMapper.selectById(admission.getId());
        //1 查询挂号订单的支付状态
        QueryWrapper<OutOrder> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("order_no",orderAdm.getOrderNo());
        queryWrapper.eq("status",OutpatientDataStatusEnum.NORMAL.getValue());
        OutOrder outOrder = outOrderMapper.selectOne(queryWrapper);
        //待支付或免费挂号（无订单）：删除订单和挂号记录
        if (Objects.isNull(outOrder) || PaymentStatusEnum.PAYMENT_PENDING.getValue().equals(outOrder.getPaymentStatus())) {
            // ① 订单状态置为删除
            OutOrder order = new OutOrder();
            order.setOrderNo(orderAdm.getOrderNo());
            order.setStatus(OutpatientDataStatusEnum.DELETE.getValue());
            int orderUpdateRows = outOrderMapper.updateByOrderNo(order);
            // A zero-row update fails only when a normal order was found; with no order, as for a
            // free registration, there may be nothing to mark.
            if(orderUpdateRows == 0 && Objects.nonNull(outOrder)){
                throw new BusinessException("取消登记失败");
            }
            // ② 删除挂号记录
            int t = admissionMapper.deleteById(admission.getId());
            if(t == 0){
                throw new BusinessException("取消登记失败");
            }
            // ③ 预约ID不为空则删除预约信息
            if (admission.getReservationId() != null) {
                // In both branches the reservation id comes from the request object, not from the
                // stored admission.
                reservationMapper.deleteById(admission.getReservationId());
            }
        } else if (PaymentStatusEnum.PAYMENT_COMPLETED.getValue().equals(outOrder.getPaymentStatus())) {// 2 已支付：退款后改为已退号
            //校验状态是否已接诊--已就诊不可退号
            if (!AdmissionStatusEnum.TO_BE_RECEIVED.getValue().equals(orderAdm.getStatus())) {
                // Any status other than TO_BE_RECEIVED blocks the refund, so a visit that has been
                // received or archived keeps its payment.
                throw new BusinessException("已就诊,退号失败！");
            }
            LambdaQueryWrapper<OutOrderPayment> outOrderPaymentLambdaQueryWrapper = Wrappers.lambdaQuery();
            outOrderPaymentLambdaQueryWrapper.eq(OutOrderPayment::getPayOrderNo, outOrder.getPayOrderNo());
            outOrderPaymentLambdaQueryWrapper.eq(OutOrderPayment::getStatus, PaymentRecordsStatusEnum.STATUS_NORMAL.getValue());
            outOrderPaymentLambdaQueryWrapper.eq(OutOrderPayment::getPaymentStatus, PaymentStatusEnum.PAYMENT_COMPLETED.getValue());
            // The payment is matched by pay order number, normal status and completed state, and
            // its payment method selects the refund route below.
            OutOrderPayment outOrderPayment = outOrderPaymentMapper.selectOne(outOrderPaymentLambdaQueryWrapper);
            if (PaymentMethodEnum.PAY_WECHAT.getValue().equals(outOrderPayment.getPaymentMethod())) {//自费微信退号
                PayRefundDto payRefundDto = new PayRefundDto();
                payRefundDto.setTenantId(outOrder.getTenantId());
                payRefundDto.setPayOrderNo(outOrderPayment.getPayOrderNo());
                // A PAY_WECHAT payment refunds the order's full actual payment by the original
                // route: for an actual payment of 15.00, both the refundable and the refund amount
                // are 15.00. A failed response throws and rolls back.
                payRefundDto.setRefundableAmount(outOrder.getActualPayment());
                payRefundDto.setRefundAmount(outOrder.getActualPayment());
                payRefundDto.setRefundMethod(RefundMethodEnum.ORIGINAL_REFUND.getValue());
                payRefundDto.setReasonForRefund("线上退号");
                payRefundDto.setSource("1");
                payRefundDto.setOperatorSource(SourceEnum.ONLINE.getValue());
                List<String> orderNoList = new ArrayList<>();
                orderNoList.add(outOrder.getOrderNo());
                payRefundDto.setOrderNoList(orderNoList);
                ResponseData<PayRefundVo> responseData = outPayService.firstPayRefund(payRefundDto);
                logger.info("自费线上退号：{}", responseData);
                if(!responseData.isSuccess()){
                    throw new BusinessException("自费退号失败！");
                }
            } else if (PaymentMethodEnum.PAY_MEDICAL_INSURANCE.getValue().equals(outOrderPayment.getPaymentMethod())) {//医保退号
                HsRefundDto hsRefundDto = new HsRefundDto();
                hsRefundDto.setPayOrderNo(outOrderPayment.getPayOrderNo());
                hsRefundDto.setTenantId(outOrder.getTenantId());
                hsRefundDto.setOpterType("1");
                hsRefundDto.setOpter("76");
                hsRefundDto.setOpterName("ZHJY");
                hsRefundDto.setSign_no("99999");
                // Medical-insurance payments are refunded through hsRefund with fixed operator
                // fields; a failure throws before refundHy runs, and refundHy contacts the refund
                // gateway only for orders whose source is SourceEnum.IHOS_ONLINE.
                ResponseData<?> responseData = outPayService.hsRefund(hsRefundDto);
                logger.info("医保线上退号：{}", responseData);
                if(!responseData.isSuccess()){
                    throw new BusinessException("医保退号失败！");
                }
                //互联网退款
                refundHy(outOrderPayment);

            }
            //门诊表的状态——>已退号
            AdmissionEntity ae = new AdmissionEntity();
            // Reached for every completed payment whatever its method; a method other than
            // PAY_WECHAT or medical insurance triggers no refund call before the status change.
            ae.setId(admission.getId());
            ae.setStatus(AdmissionStatusEnum.RETIRMENT.getValue());
            admissionMapper.updateById(ae);

            //更新预约信息
            if(admission.getReservationId() != null){
                ReservationEntity reservation=new ReservationEntity();
                reservation.setId(admission.getReservationId());
                reservation.setStatus(ReservationStatusEnum.CANCEL.getValue());
                reservationMapper.updateById(reservation);
            }
        }
        return 1;
    }
    //互联网退款
    public void refundHy(OutOrderPayment outOrderPayment) {
        // 请求地址
        final String REFUND_URL = "https://refund-gateway.example/api/v1/refund/outpatientRefundForHis";
        // 查询订单来源
        QueryWrapper<OutOrder> outOrderQueryWrapper = new QueryWrapper<OutOrder>();
        // Calls the external refund gateway for a payment whose order came from
        // SourceEnum.IHOS_ONLINE. The source is read from the first order matching the payment's
        // outpatient number and pay order number and compared case-insensitively; no match,
        // another source, or a refund amount that is null or not above zero does nothing. The
        // gateway must answer code "200"; any other code throws RunDisplayException with its
        // message, rolling back an enclosing transaction such as cancelRegistration's.
        outOrderQueryWrapper.eq("outpatient_no",outOrderPayment.getOutpatientNo());
        outOrderQueryWrapper.eq("pay_order_no",outOrderPayment.getPayOrderNo());
        List<OutOrder>  orderList = outOrderMapper.selectList(outOrderQueryWrapper);
        String source = "";
        if(!orderList.isEmpty()){
            source = orderList.get(0).getSource();
        }
        //请求互联网医院退款
        if (!StringUtils.isEmpty(source) && source.equalsIgnoreCase(SourceEnum.IHOS_ONLINE.getValue())) {
            if (outOrderPayment.getRefundAmount()!=null && outOrderPayment.getRefundAmount().compareTo(BigDecimal.ZERO) > 0) {
                JSONObject  jsonObject = new JSONObject();
                jsonObject.put("orderNo",outOrderPayment.getPayOrderNo());
                jsonObject.put("payChannel","WECHAT");
                jsonObject.put("refundFee",outOrderPayment.getRefundAmount());
                jsonObject.put("refundSerialNo",outOrderPayment.getPaymentTransactionNo());
                jsonObject.put("transType","2");
                logger.info("互医退费参数2--:{}",jsonObject.toJSONString());
                // Synchronous Hutool POST with a JSON body holding the pay order number, channel
                // WECHAT, the refund amount, the payment transaction number as serial number, and
                // transType 2.
                String refundResponse = HttpRequest.post(REFUND_URL).contentType("application/json").body(jsonObject.toJSONString()).execute().body();
                JSONObject  refundResJson = JSONObject.parseObject(refundResponse);
                logger.info("互医退费返回2--:{}",refundResJson.toJSONString());
                if(!refundResJson.getString("code").equals("200")){
                    //退款失败,直接抛出异常
                    throw new RunDisplayException(refundResJson.getString("message"));
                }

                // On success, the payment row is stamped with fixed refund-checker fields through
                // a partial entity that holds only its id and those two values.
                OutOrderPayment outOrderPayment1 = new OutOrderPayment();
                outOrderPayment1.setId(outOrderPayment.getId());
                outOrderPayment1.setRefundCheckerId(76);
                outOrderPayment1.setRefundCheckerName("ZHJY");
                outOrderPaymentMapper.updateById(outOrderPayment1);
            }
        }
    }


    /**
     * Pass-through lookup by outpatient number within the tenant, returning whatever the mapper
     * returns, null included.
     */
    @Override
    public AdmissionEntity queryAdmissionByOutpatientNo(String outpatientNo, Integer tenantId) {
        return admissionMapper.queryAdmissionByOutpatientNo(outpatientNo, tenantId);
    }

}
