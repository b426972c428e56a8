/*
 * Runs the outpatient charging flows end to end against the Spring context, the database and a
 * payment stub whose paid or unpaid answer the tests switch over HTTP. Each test first calls
 * visit, which fills the shared fields no, admission, orderNos and prescriptionNo; the
 * request-building helpers read those fields, so they only work after it. The tests then charge,
 * pay, confirm by callback or notification, refund and recharge through OutPayService. They check
 * the results with SQL readers that flatten rows into strings such as "order type:payment status".
 * After each test the stub is set back to unpaid.
 */
package com.eltavel.outpatient.web.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eltavel.outpatient.api.dto.admission.QuickTreatementDto;
import com.eltavel.outpatient.api.dto.order.HsPayDto;
import com.eltavel.outpatient.api.dto.order.HsPreparePayDto;
import com.eltavel.outpatient.api.dto.order.OnlineHsPayDto;
import com.eltavel.outpatient.api.dto.order.SaveOrderDto;
import com.eltavel.outpatient.api.dto.pay.CancelPaymentDto;
import com.eltavel.outpatient.api.dto.pay.CheckItemStatusDto;
import com.eltavel.outpatient.api.dto.pay.FeeBillCreationDto;
import com.eltavel.outpatient.api.dto.pay.HsRefundDto;
import com.eltavel.outpatient.api.dto.pay.IcbcRefundDto;
import com.eltavel.outpatient.api.dto.pay.OnlineHsRefundDto;
import com.eltavel.outpatient.api.dto.pay.PayByICBC;
import com.eltavel.outpatient.api.dto.pay.PayDto;
import com.eltavel.outpatient.api.dto.pay.PayReFundByICBC;
import com.eltavel.outpatient.api.dto.pay.PayRefundDto;
import com.eltavel.outpatient.api.dto.prescription.OutPrescriptionDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDrugsDto;
import com.eltavel.outpatient.api.dto.prescription.SavePrescriptionDto;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.exception.BusinessException;
import com.eltavel.outpatient.api.hsModel.request.MoveOrderInfoRequest;
import com.eltavel.outpatient.api.hsModel.request.RefundRequest;
import com.eltavel.outpatient.api.hsModel.respones.MoveCreateOrderResponse;
import com.eltavel.outpatient.api.hsModel.respones.MoveOrderInfoResponse;
import com.eltavel.outpatient.api.hsModel.respones.PaymentResponse;
import com.eltavel.outpatient.api.hsModel.respones.Setldetail;
import com.eltavel.outpatient.api.hsModel.respones.Setlinfo;
import com.eltavel.outpatient.api.model.admission.AdmissionEntity;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentItems;
import com.eltavel.outpatient.api.sysModel.request.SysEasyEntity;
import com.eltavel.outpatient.api.util.ResponseData;
import com.eltavel.outpatient.api.vo.order.PayRefundVo;
import com.eltavel.outpatient.api.vo.order.PayVo;
import com.eltavel.outpatient.api.vo.pay.CheckItemStatusVo;
import com.eltavel.outpatient.api.vo.pay.PayNotifyReqVO;
import com.eltavel.outpatient.api.vo.pay.RefundCallBackReqVo;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentDetailsMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentItemsMapper;
import com.eltavel.outpatient.web.feign.HsServiceFeign;
import com.eltavel.outpatient.web.feign.SysServiceFeign;
import com.eltavel.outpatient.web.service.AdmissionService;
import com.eltavel.outpatient.web.service.OutOrderService;
import com.eltavel.outpatient.web.service.OutPayService;
import com.eltavel.outpatient.web.service.OutPrescriptionService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * 挂号（10 元挂号费）后，经 OutOrderService 另存西药处方（阿莫西林 2 盒 37 元）与检查（80 元）订单，再经 OutPayService 收费、支付、退费
 */
@SpringBootTest
@AutoConfigureMockMvc
class OutPayServiceImplTest {

    @Autowired
    private OutPayService outPayService;

    /**
     * Used only to call pushEtube on the implementation bean.
     */
    @Autowired
    private OutPayServiceImpl outPayServiceImpl;

    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;

    @Autowired
    private AdmissionService admissionService;

    @Autowired
    private OutOrderService outOrderService;

    @Autowired
    private OutPrescriptionService outPrescriptionService;

    @Autowired
    private SysServiceFeign sysServiceFeign;

    @Autowired
    private OutTreatmentItemsMapper outTreatmentItemsMapper;

    @Autowired
    private OutTreatmentDetailsMapper outTreatmentDetailsMapper;

    @Autowired
    private HsServiceFeign hsServiceFeign;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Base URL of the payment stub; pay() posts to its control endpoint.
     */
    @Value("${remote-services.sdk-url}")
    private String sdkUrl;

    /**
     * Eight characters of a UUID, set by each visit, used to make the prescription main id,
     * project number and payment authorization unique.
     */
    private String no;

    private AdmissionEntity admission;

    /**
     * Maps order type to order number for the pending orders found right after visit. It is not
     * refreshed after recharge, so code that needs the new numbers calls orderNos() again.
     */
    private Map<String, String> orderNos;

    /**
     * Number returned by savePrescription. The check test, ihosHsPreparePayment, withdrawal and
     * the audit-flag update all find the drug rows by it.
     */
    private String prescriptionNo;

    /**
     * 挂号后经 OutOrderService 另存处方与检查订单，记下各类型的订单号
     */
    private void visit(String name, String cardNo) {
        // Regenerated on every visit, so each test gets its own main id, project number and
        // authorization string.
        no = UUID.randomUUID().toString().substring(0, 8);
        admission = register(name, cardNo);
        // 处方经处方服务保存：药房出库扣库存，处方订单经 OutOrderService 保存
        jdbcTemplate.update("INSERT INTO out_medical_record (tenant_id, patient_id, patient_name, outpatient_no, status, source_hospital,"
                + " present_medical_history) VALUES (1, ?, ?, ?, '1', '本院', '咳嗽三天')", admission.getPatientId(), name, admission.getOutpatientNo());
        SavePrescriptionDrugsDto drug = new SavePrescriptionDrugsDto();
        drug.setDrugNo("1001");
        drug.setDrugName("阿莫西林胶囊");
        drug.setQuantity(new BigDecimal("2"));
        drug.setSingleDose(new BigDecimal("0.5"));
        drug.setFrequencyCode("1");
        drug.setMedicationDays(3);
        drug.setPharmacyId("1");
        SavePrescriptionDto prescription = new SavePrescriptionDto();
        prescription.setTenantId(1);
        prescription.setOperatorId(1);
        prescription.setOperatorName("张明");
        prescription.setOutpatientNo(admission.getOutpatientNo());
        prescription.setPrescriptionType(1);
        prescription.setPrescriptionClassifyType(1);
        prescription.setTag("1");
        prescription.setPharmacy(1);
        prescription.setWarehouse("1");
        prescription.setPrescribingDoctorId(1);
        prescription.setPrescribingDoctorName("张明");
        prescription.setPrescribingDepartmentId(1);
        prescription.setPrescribingDepartmentName("内科");
        prescription.setSource("2");
        prescription.setMainId("M" + no);
        prescription.setDrugList(new ArrayList<>(Collections.singletonList(drug)));
        // savePrescription returns an untyped result whose data is the new prescription number.
        prescriptionNo = (String) ((ResponseData<?>) outPrescriptionService.savePrescription(prescription)).getData();

        OutTreatmentItems item = new OutTreatmentItems();
        item.setTenantId(1);
        item.setOutpatientNo(admission.getOutpatientNo());
        item.setName("胸部CT");
        item.setItemsCode("XM01");
        item.setTreatmentCategory(51);
        item.setQuantity(1);
        item.setTotalAmount(new BigDecimal("80.00"));
        item.setStatus(1);
        // insert fills the item's generated id, which the next lines need: the detail points at
        // it, and its string form becomes the check order's prescription number, which the check
        // test reads back from out_order.
        outTreatmentItemsMapper.insert(item);
        OutTreatmentDetails detail = new OutTreatmentDetails();
        detail.setTenantId(1);
        detail.setOutTreatmentId(item.getId());
        detail.setTreatmentCode("CT01");
        detail.setTreatmentName("CT平扫");
        detail.setMedicalInsuranceCode("002701000010000");
        detail.setQuantity(1);
        detail.setUnitPriceAmount(new BigDecimal("80.00"));
        detail.setTotalAmount(new BigDecimal("80.00"));
        outTreatmentDetailsMapper.insert(detail);
        // Project type "51" selects the order type for the check, and the order amount 80.00
        // equals the single detail's total.
        outOrderService.saveOrder(OrderTypeEnum.getEnumByProjectType("51"), order(String.valueOf(item.getId()), "80.00"));
        // Read after both saves, so the map holds registration "10", drug "20" and check "51".
        orderNos = orderNos();
    }

    private Map<String, String> orderNos() {
        // Reads only this visit's pending orders (payment_status 10). Collectors.toMap throws
        // IllegalStateException when two pending orders share a type, so call it only while each
        // type has at most one pending order.
        return jdbcTemplate.queryForList("SELECT order_type, order_no FROM out_order WHERE outpatient_no = ? AND payment_status = 10",
                admission.getOutpatientNo()).stream().collect(Collectors.toMap(r -> (String) r.get("order_type"), r -> (String) r.get("order_no")));
    }

    @AfterEach
    void stopPaying() {
        // Sets the stub back to unpaid after every test, so the next test starts from the unpaid
        // answer.
        pay(false);
    }

    /**
     * 校验位正确的身份证号（每次不同）
     */
    private String cardNo() {
        // Builds 17 digits: fixed region and year, month 1–12, day 1–28 so every month/day pair is
        // a real date, then a 3-digit sequence. register later reads the birthday back from
        // positions 6–13.
        String base = "3601021990" + String.format("%02d%02d", new Random().nextInt(12) + 1, new Random().nextInt(28) + 1)
                + String.format("%03d", new Random().nextInt(1000));
        // The weighted digit sum mod 11 indexes the check-character table, so a remainder of 0
        // gives "1", 2 gives "X" and 10 gives "2".
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (base.charAt(i) - '0') * weights[i];
        }
        return base + "10X98765432".charAt(sum % 11);
    }

    private AdmissionEntity register(String name, String cardNo) {
        QuickTreatementDto dto = new QuickTreatementDto();
        dto.setTenantId(1);
        dto.setOperatorId(9);
        dto.setOperatorName("收费员");
        dto.setName(name);
        dto.setCardNo(cardNo);
        dto.setSex("1");
        dto.setAge(30);
        // The birthday is cut from the card number, digits yyyyMMdd at positions 6–13 becoming
        // "yyyy-MM-dd", so it always agrees with the card.
        dto.setBirthday(cardNo.substring(6, 10) + "-" + cardNo.substring(10, 12) + "-" + cardNo.substring(12, 14));
        dto.setDeptId(1);
        dto.setDoctorId(1);
        // This outpatient type code reappears in the mobile pre-settlement test as the
        // registration fee's hospital list code.
        dto.setOutpatientType("316678");
        return (AdmissionEntity) admissionService.registration(dto).getData();
    }

    /**
     * Builds an order for the current admission. prescriptionNo is the order's link to its source,
     * which for a check item is the item id.
     */
    private SaveOrderDto order(String prescriptionNo, String amount) {
        SaveOrderDto dto = new SaveOrderDto();
        dto.setTenantId(1);
        dto.setOperatorId(9);
        dto.setAdmissionId(admission.getId());
        dto.setOutpatientNo(admission.getOutpatientNo());
        dto.setPrescriptionNo(prescriptionNo);
        dto.setPatientId(admission.getPatientId());
        dto.setPatientName(admission.getPatientName());
        dto.setPatientCardNo(admission.getPatientCardNo());
        dto.setOrderAmount(new BigDecimal(amount));
        dto.setActualOtherPayment(BigDecimal.ZERO);
        return dto;
    }

    private void pay(boolean pay) {
        // Sets whether the stub reports payments and refunds as completed. true lets
        // confirmations, bank payments and refunds finish; false leaves them pending or failed.
        new RestTemplate().postForObject(sdkUrl + "/__control/pay", Collections.singletonMap("pay", pay), String.class);
    }

    /**
     * Creates one fee bill over the pending orders of the given types, with amount and total both
     * set to amount. The caller passes their exact sum, for example "127.00" for 10 + 37 + 80.
     */
    private String charge(String amount, String... orderTypes) {
        FeeBillCreationDto dto = new FeeBillCreationDto();
        dto.setTenantId(1);
        dto.setOutpatientNo(admission.getOutpatientNo());
        dto.setOrderNoList(Arrays.stream(orderTypes).map(orderNos::get).collect(Collectors.toList()));
        dto.setAmount(new BigDecimal(amount));
        dto.setTotalAmount(new BigDecimal(amount));
        dto.setSettlementMethod(1);
        dto.setPayOrderName("门诊缴费");
        dto.setOperatorId(9);
        dto.setOperatorName("收费员");
        return outPayService.orderCharge(dto).getData().getPayOrderNo();
    }

    /**
     * Builds a refund request for the one order of orderType under payOrderNo, with refund and
     * refundable amounts both set to amount.
     */
    private PayRefundDto refund(String payOrderNo, String amount, String orderType) {
        PayRefundDto dto = new PayRefundDto();
        dto.setTenantId(1);
        dto.setPayOrderNo(payOrderNo);
        dto.setOrderNoList(Collections.singletonList(orderNos.get(orderType)));
        dto.setRefundAmount(new BigDecimal(amount));
        dto.setRefundableAmount(new BigDecimal(amount));
        dto.setRefundMethod(1);
        dto.setOperatorId(9);
        dto.setOperatorName("收费员");
        return dto;
    }

    /**
     * Builds a counter insurance pre-settlement request for the given order numbers. Insured type,
     * region and medical type are fixed; tests override single fields (insutype, prescriptionNo,
     * outpatientNo) afterwards.
     */
    private HsPreparePayDto prepare(String psnNo, String... orderNos) {
        HsPreparePayDto dto = new HsPreparePayDto();
        dto.setTenantId(1);
        dto.setOutpatientNo(admission.getOutpatientNo());
        dto.setOrderNoList(Arrays.asList(orderNos));
        dto.setPayOrderName("医保缴费");
        dto.setOpter("9");
        dto.setOpter_name("收费员");
        dto.setPatientName(admission.getPatientName());
        dto.setCardNo(admission.getPatientCardNo());
        dto.setPsnNo(psnNo);
        dto.setPsnCertType("01");
        dto.setPsnType("11");
        dto.setInsutype("310");
        dto.setInsuplcAdmdvs("360102");
        dto.setMdtrtCertType("02");
        dto.setMdtrtCertNo(admission.getPatientCardNo());
        dto.setMedType("11");
        return dto;
    }

    private HsPayDto hsPay(String payOrderNo) {
        HsPayDto dto = new HsPayDto();
        dto.setTenantId(1);
        dto.setPayOrderNo(payOrderNo);
        dto.setOpter("9");
        dto.setOpter_name("收费员");
        return dto;
    }

    /**
     * 结算金额、基金支付、结算状态
     */
    private String settlement(String setlId) {
        // Single-row query, so it throws if setlId matches no settlement row or more than one.
        return jdbcTemplate.queryForObject("SELECT CONCAT(medfee_sumamt, ' ', fund_pay_sumamt, ' ', settlment_status) FROM out_hs_settlement_info"
                + " WHERE setl_id = ?", String.class, setlId);
    }

    /**
     * Builds a mobile pre-settlement request. A null payAuthNo leaves the platform order unpaid,
     * so its pay notification fails, while "AUTH" + no lets it be confirmed.
     */
    private HsPreparePayDto move(String payAuthNo, String... orderNos) {
        HsPreparePayDto dto = new HsPreparePayDto();
        dto.setOutpatientNo(admission.getOutpatientNo());
        dto.setOrderNoList(Arrays.asList(orderNos));
        dto.setPayOrderName("移动支付");
        dto.setCardNo(admission.getPatientCardNo());
        dto.setMedType("11");
        dto.setPayAuthNo(payAuthNo);
        dto.setOpter("9");
        dto.setOpter_name("收费员");
        return dto;
    }

    private MoveOrderInfoRequest moveOrder(String payOrderNo) {
        MoveOrderInfoRequest request = new MoveOrderInfoRequest();
        request.setTenantId(1);
        request.setPayOrderNo(payOrderNo);
        request.setOpter("9");
        request.setOpter_name("收费员");
        return request;
    }

    /**
     * 医保平台上撤销结算（参保人在移动端或互联网医院退费）
     */
    private PaymentResponse platformRefund(String payOrderNo) {
        RefundRequest refundRequest = new RefundRequest();
        // Takes setl_id from the local payment row, so the bill must already be settled. The
        // platform's refund settlement is returned for onlineHsRefund to use.
        refundRequest.setSetl_id((String) payment(payOrderNo).get("setl_id"));
        return hsServiceFeign.hsRefund(refundRequest).getData();
    }

    /**
     * 1 号药房阿莫西林的库存
     */
    private int stock() {
        SysEasyEntity entity = new SysEasyEntity();
        entity.setIds(new String[]{"1001"});
        entity.setWarehouse("1");
        // Uses the first entry of the result. The tests read it before and after returning the 2
        // boxes and expect a rise of exactly 2.
        return sysServiceFeign.sysDrugPharmacyOutSearchByIds(entity, "1").getData().get(0).getActualInventory();
    }

    /**
     * 订单类型:支付状态，按订单类型排序
     */
    private String orders() {
        // Counts only rows with status = 1. Ordering by type and then id puts a recharge's new
        // order after the refunded one of the same type, as in "20:30 20:10".
        return jdbcTemplate.queryForList("SELECT CONCAT(order_type, ':', payment_status) FROM out_order WHERE outpatient_no = ?"
                + " AND status = 1 ORDER BY order_type, id", String.class, admission.getOutpatientNo()).stream().collect(Collectors.joining(" "));
    }

    /**
     * queryForMap needs exactly one row per pay order number.
     */
    private Map<String, Object> payment(String payOrderNo) {
        return jdbcTemplate.queryForMap("SELECT * FROM out_order_payment WHERE pay_order_no = ?", payOrderNo);
    }

    /**
     * 操作类型:支付状态:金额，按记录先后
     */
    private String records(String payOrderNo) {
        // In the tests, operation type 1 is a payment record and 2 a refund record, so refunds
        // show negative amounts.
        return jdbcTemplate.queryForList("SELECT CONCAT(operation_type, ':', payment_status, ':', amount) FROM out_order_payment_record"
                + " WHERE pay_order_no = ? ORDER BY id", String.class, payOrderNo).stream().collect(Collectors.joining(" "));
    }

    /**
     * 订单类型:订单退款金额:退款流水实付金额，按订单类型
     */
    private String refunds(String payOrderNo) {
        // The join keeps only orders under this bill that have a refund record (operation_type 2).
        return jdbcTemplate.queryForList("SELECT CONCAT(o.order_type, ':', o.refund_amount, ':', r.actual_payment) FROM out_order o JOIN out_order_payment_record r"
                + " ON r.order_no = o.order_no AND r.operation_type = 2 WHERE o.pay_order_no = ? ORDER BY o.order_type", String.class, payOrderNo)
                .stream().collect(Collectors.joining(" "));
    }

    /**
     * 日志里最后一次上传医保平台的预结算入参
     */
    private JSONObject lastPrepareRequest(CapturedOutput output) {
        String out = output.getOut();
        // lastIndexOf finds the most recent logged request. Adding the marker's length without its
        // "{" makes the text start at the JSON's opening brace. The JSON must end its line,
        // because indexOf('\n') returning -1 would make substring throw.
        String line = out.substring(out.lastIndexOf("医保预结算入参{") + "医保预结算入参".length());
        return JSON.parseObject(line.substring(0, line.indexOf('\n')).trim());
    }

    /**
     * Wallet payment (method 1, type 2) over all three orders, covering an item-status check,
     * cancel, a pending payment confirmed by callback, a partial refund confirmed by callback,
     * recharge and an amount mismatch.
     */
    @Test
    void offlineWechatPaymentIsConfirmedRefundedAndCharged() {
        visit("张三", cardNo());
        CheckItemStatusDto drugItem = new CheckItemStatusDto();
        drugItem.setOrderType("20");
        drugItem.setPrescriptionNo(prescriptionNo);
        drugItem.setPaymentStatus(10);
        CheckItemStatusDto checkItem = new CheckItemStatusDto();
        checkItem.setOrderType("51");
        checkItem.setPrescriptionNo(jdbcTemplate.queryForObject("SELECT prescription_no FROM out_order WHERE order_no = ?", String.class, orderNos.get("51")));
        checkItem.setPaymentStatus(10);
        List<CheckItemStatusDto> items = Arrays.asList(drugItem, checkItem);
        // flag false means no disabled items. Disabling the check item flips it to true and names
        // the item in the remark as "（code）name". The status is restored so that charging can
        // proceed.
        assertFalse(outPayService.checkItemStatus(items, 1).isFlag());
        jdbcTemplate.update("UPDATE out_treatment_items SET status = 0 WHERE id = ?", checkItem.getPrescriptionNo());
        CheckItemStatusVo itemStatus = outPayService.checkItemStatus(items, 1);
        assertEquals("true 以下项目处于未启用状态：（XM01）胸部CT", itemStatus.isFlag() + " " + itemStatus.getRemark());
        jdbcTemplate.update("UPDATE out_treatment_items SET status = 1 WHERE id = ?", checkItem.getPrescriptionNo());

        // 收费后取消，订单回到待收费
        String cancelled = charge("127.00", "10", "20", "51");
        // Cancelling sets the bill's status to 3 and returns every order to pending (10).
        CancelPaymentDto cancel = new CancelPaymentDto();
        cancel.setPayOrderNo(cancelled);
        cancel.setIsTimeout(false);
        assertEquals("取消完成", outPayService.cancelPayment(cancel).getData());
        assertEquals(3, payment(cancelled).get("status"));
        assertEquals("10:10 20:10 51:10", orders());

        // 微信未付款：支付确认中，回调查单未付不改状态；付款后回调确认
        String payOrderNo = charge("127.00", "10", "20", "51");
        // This is a second bill over the same orders, which are pending again.
        PayDto payDto = new PayDto();
        payDto.setTenantId(1);
        payDto.setPayOrderNo(payOrderNo);
        payDto.setAmount(new BigDecimal("127.00"));
        payDto.setTotalAmount(new BigDecimal("127.00"));
        payDto.setPaymentMethod(1);
        payDto.setPaymentType(2);
        payDto.setOperatorId(9);
        payDto.setOperatorName("收费员");
        PayVo paying = outPayService.firstPayment(payDto).getData();
        // While the stub is unpaid, the bill and every order stay at 15 (confirming).
        assertEquals(15, paying.getPaymentStatus());
        assertEquals("10:15 20:15 51:15", orders());
        PayNotifyReqVO notify = new PayNotifyReqVO();
        notify.setResultCode("SUCCESS");
        // The callback is keyed by the transaction number from firstPayment. While unpaid it
        // returns an error and leaves status 15; once paid it confirms all orders at 20.
        notify.setOutTradeNo(paying.getTransactionNumber());
        assertEquals("微信订单未支付！", outPayService.paymentCallback(notify).getMsg());
        pay(true);
        assertEquals("支付成功", outPayService.paymentCallback(notify).getData());
        assertEquals("10:20 20:20 51:20", orders());
        assertEquals(20, payment(payOrderNo).get("payment_status"));
        // There is one payment record (operation 1, status 20) per order, for 10, 37 and 80.
        assertEquals("1:20:10.00 1:20:37.00 1:20:80.00", records(payOrderNo));

        // 退处方：药品回库；微信未退款时退款确认中，退款后回调确认，支付单部分退款
        int stock = stock();
        // The stub is switched back to unpaid so that the refund first waits at 22.
        pay(false);
        PayRefundDto refund = new PayRefundDto();
        refund.setTenantId(1);
        refund.setPayOrderNo(payOrderNo);
        refund.setOrderNoList(Collections.singletonList(orderNos.get("20")));
        refund.setRefundAmount(new BigDecimal("37.00"));
        refund.setRefundableAmount(new BigDecimal("37.00"));
        refund.setRefundMethod(1);
        refund.setOperatorId(9);
        refund.setOperatorName("收费员");
        PayRefundVo refunding = outPayService.firstPayRefund(refund).getData();
        assertEquals(22, refunding.getPaymentStatus());
        assertEquals("10:20 20:22 51:20", orders());
        RefundCallBackReqVo refundNotify = new RefundCallBackReqVo();
        refundNotify.setReturnCode("SUCCESS");
        refundNotify.setOutRefundNo(refunding.getTransactionNumber());
        assertEquals("微信订单未退款！", outPayService.refundCallback(refundNotify).getMsg());
        pay(true);
        assertEquals("退款成功", outPayService.refundCallback(refundNotify).getData());
        // Refunding the drug order returns the 2 boxes to stock. The bill becomes partly refunded
        // (25): refund 37.00 and actual payment 127.00 − 37.00 = 90.00, with a −37.00 refund
        // record.
        assertEquals(stock + 2, stock());
        assertEquals("10:20 20:30 51:20", orders());
        Map<String, Object> refunded = payment(payOrderNo);
        assertEquals(25, refunded.get("payment_status"));
        assertEquals("37.00 90.00", refunded.get("refund_amount") + " " + refunded.get("actual_payment"));
        assertEquals("1:20:10.00 1:20:37.00 1:20:80.00 2:30:-37.00", records(payOrderNo));

        // 重新收费：退掉的处方生成新的待收费订单
        CancelPaymentDto recharge = new CancelPaymentDto();
        recharge.setTenantId(1);
        recharge.setPayOrderNo(payOrderNo);
        recharge.setOperatorId(9);
        // Recharge creates a new pending order only for the refunded prescription, counted as its
        // second charge (number_charges 2).
        assertEquals("操作完成!", outPayService.recharge(recharge).getData());
        assertEquals("10:20 20:30 20:10 51:20", orders());
        Map<String, Object> again = jdbcTemplate.queryForMap("SELECT order_no, number_charges FROM out_order WHERE prescription_no = ?"
                + " AND payment_status = 10", prescriptionNo);
        assertEquals(2, again.get("number_charges"));

        // 收费金额与订单不符
        FeeBillCreationDto wrong = new FeeBillCreationDto();
        // Charging 20.00 against the 37.00 order is refused by the amount check.
        wrong.setOutpatientNo(admission.getOutpatientNo());
        wrong.setOrderNoList(Collections.singletonList((String) again.get("order_no")));
        wrong.setAmount(new BigDecimal("20.00"));
        wrong.setTotalAmount(new BigDecimal("20.00"));
        assertEquals("支付金额不匹配！", outPayService.orderCharge(wrong).getMsg());
    }

    /**
     * Bank payment code over all three orders: refused while the stub is unpaid, paid once it
     * pays, then refunded in two steps.
     */
    @Test
    void bankPaymentIsPaidOnlyWhenTheBankPaysAndRefundedInParts() {
        visit("张三", cardNo());
        String payOrderNo = charge("127.00", "10", "20", "51");
        PayByICBC payByICBC = new PayByICBC();
        payByICBC.setTenantId(1);
        payByICBC.setPayOrderNo(payOrderNo);
        payByICBC.setAuthCode("280000000000000001");
        payByICBC.setPaymentType("2");
        payByICBC.setTotalAmount(new BigDecimal("127.00"));
        payByICBC.setUserId(9);
        payByICBC.setUserName("收费员");
        // The failure surfaces as a BusinessException, and every order stays pending.
        assertEquals("订单支付失败", assertThrows(BusinessException.class, () -> outPayService.orderPayByICBC(payByICBC)).getMessage());
        assertEquals("10:10 20:10 51:10", orders());

        pay(true);
        assertEquals(20, outPayService.orderPayByICBC(payByICBC).getPaymentStatus());
        assertEquals("10:20 20:20 51:20", orders());
        Map<String, Object> paid = payment(payOrderNo);
        // payment_method 2 is recorded, with the whole 127.00 paid.
        assertEquals("2 20 127.00", paid.get("payment_method") + " " + paid.get("payment_status") + " " + paid.get("actual_payment"));

        PayReFundByICBC refund = new PayReFundByICBC();
        refund.setTenantId(1);
        refund.setPayOrderNo(payOrderNo);
        refund.setOrderNoList(Arrays.asList(orderNos.get("10"), orderNos.get("20")));
        refund.setRefundAmount(new BigDecimal("47.00"));
        refund.setRefundableAmount(new BigDecimal("47.00"));
        refund.setRefundMethod(1);
        refund.setUserId(9);
        refund.setUserName("收费员");
        // Refunding registration and drug (10 + 37 = 47) leaves the bill partly refunded at 25,
        // with the check still paid.
        assertEquals(25, outPayService.payRefundByICBC(refund).getPaymentStatus());
        assertEquals("10:30 20:30 51:20", orders());

        IcbcRefundDto fullRefund = new IcbcRefundDto();
        fullRefund.setTenantId(1);
        fullRefund.setOriOrderNo(payOrderNo);
        // refundFee is in hundredths: 8000 is the remaining 80.00 for the check, which brings the
        // bill to 30 and its refund total to 127.00.
        fullRefund.setRefundFee(8000);
        fullRefund.setUserId(9);
        fullRefund.setUserName("收费员");
        assertEquals(30, outPayService.payFullRefundByICBC(fullRefund).getPaymentStatus());
        assertEquals("10:30 20:30 51:30", orders());
        // The records are sorted before comparing, so the check does not depend on the order in
        // which records were written.
        assertEquals("1:20:10.00 1:20:37.00 1:20:80.00 2:30:-10.00 2:30:-37.00 2:30:-80.00",
                Arrays.stream(records(payOrderNo).split(" ")).sorted().collect(Collectors.joining(" ")));
        Map<String, Object> refunded = payment(payOrderNo);
        assertEquals("127.00 0.00", refunded.get("refund_amount") + " " + refunded.get("actual_payment"));
        // Each refunded order's refund amount equals its negative refund record.
        assertEquals("10:10.00:-10.00 20:37.00:-37.00 51:80.00:-80.00", refunds(payOrderNo));
    }

    /**
     * Counter insurance with an audit check, a settle and refund of registration plus check, a
     * per-prescription settlement with a failed audit, and a smart-hospital payment of a recharged
     * check.
     */
    @Test
    void insuranceAtTheCounterIsSettledAndRefunded() {
        visit("张三", cardNo());
        String psnNo = "36010000000000000001";
        List<String> drugOrder = Collections.singletonList(orderNos.get("20"));
        // Approved drugs pass. After the drug rows get medical_insurance_audit_flag "2", the check
        // lists the drug (2 × 18.5 = 37) and says it will be charged at the original price.
        assertEquals("审核通过", outPayService.checkMedicalInsuranceFlag(drugOrder, 1));
        jdbcTemplate.update("UPDATE out_prescription_drug SET medical_insurance_audit_flag = '2' WHERE prescription_no = ?", prescriptionNo);
        assertEquals("以下药品医保审核未通过：<br>药品名称：阿莫西林胶囊<br>数量：2，单价：18.5，药品金额：37<br>将按照药品原价进行购买！",
                outPayService.checkMedicalInsuranceFlag(drugOrder, 1));

        // 挂号与检查：预结算、结算（职工医保统筹 70%），整单退费
        PaymentResponse prepared = (PaymentResponse) outPayService.hsPreparePayment(prepare(psnNo, orderNos.get("10"), orderNos.get("51"))).getData();
        // Registration plus check give a medical fee of 10 + 80 = 90.00, and the fund pays 70%,
        // 63.00. setScale(2) fixes the decimals for the string comparison.
        String payOrderNo = prepared.getPayOrderNo();
        assertEquals("90.00 63.00", prepared.getSetlinfo().getMedfee_sumamt().setScale(2) + " " + prepared.getSetlinfo().getFund_pay_sumamt().setScale(2));
        // hsPayment settles the prepared bill and returns its pay order number. The drug order was
        // not included and stays pending.
        assertEquals(payOrderNo, outPayService.hsPayment(hsPay(payOrderNo)).getData());
        assertEquals("10:20 20:10 51:20", orders());
        Map<String, Object> paid = payment(payOrderNo);
        // Settlement method 3 and payment method 3 are recorded, with the fund share stored as
        // pub_cost.
        assertEquals("3 3 20 63.00", paid.get("settlement_method") + " " + paid.get("payment_method") + " " + paid.get("payment_status")
                + " " + paid.get("pub_cost"));
        // The settlement row is stored under setl_id with status 1.
        assertEquals("90.00 63.00 1", settlement((String) paid.get("setl_id")));
        assertEquals("职工基本医疗保险统筹基金", jdbcTemplate.queryForObject("SELECT fund_pay_type_name FROM out_hs_settlement_info_detail WHERE setl_id = ?",
                String.class, paid.get("setl_id")));

        HsRefundDto hsRefund = new HsRefundDto();
        hsRefund.setTenantId(1);
        hsRefund.setPayOrderNo(payOrderNo);
        hsRefund.setOpter("9");
        hsRefund.setOpterName("收费员");
        // Whole-bill refund sets both orders to 30 and the actual payment to 0. It also adds a
        // reversing settlement row (−90.00, −63.00, status 2) under refund_setl_id.
        assertEquals(30, ((PayVo) outPayService.hsRefund(hsRefund).getData()).getPaymentStatus());
        assertEquals("10:30 20:10 51:30", orders());
        Map<String, Object> refunded = payment(payOrderNo);
        assertEquals("90.00 0.00", refunded.get("refund_amount") + " " + refunded.get("actual_payment"));
        assertEquals("-90.00 -63.00 2", settlement((String) refunded.get("refund_setl_id")));
        assertEquals("1:20:10.00 1:20:80.00 2:30:-10.00 2:30:-80.00", records(payOrderNo));

        // 互联网医院按处方预结算：审核未通过的药品全自费，再结算
        HsPreparePayDto byPrescription = prepare(psnNo);
        // With no order numbers, ihosHsPreparePayment works from the prescription number. The drug
        // failed audit above, so all 37.00 is full self-pay and the fund pays 0.
        byPrescription.setPrescriptionNo(prescriptionNo);
        PaymentResponse drugPrepared = (PaymentResponse) outPayService.ihosHsPreparePayment(byPrescription).getData();
        assertEquals("37.00 0.00", drugPrepared.getSetlinfo().getFulamt_ownpay_amt().setScale(2) + " " + drugPrepared.getSetlinfo().getFund_pay_sumamt().setScale(2));
        assertEquals(drugPrepared.getPayOrderNo(), outPayService.hsPayment(hsPay(drugPrepared.getPayOrderNo())).getData());
        assertEquals("10:30 20:20 51:30", orders());

        // 智慧医院：重新收费的检查按订单号预结算，支付结果由智慧医院带回
        CancelPaymentDto recharge = new CancelPaymentDto();
        // Recharging the refunded bill creates new pending registration and check orders. The
        // orderNos field still holds the old numbers, so the check order is read afresh.
        recharge.setTenantId(1);
        recharge.setPayOrderNo(payOrderNo);
        recharge.setOperatorId(9);
        outPayService.recharge(recharge);
        String checkOrderNo = orderNos().get("51");
        HsPreparePayDto byOrder = prepare(psnNo, checkOrderNo);
        // For this pre-settlement the outpatient-number field carries the check order number.
        byOrder.setOutpatientNo(checkOrderNo);
        String wisPayOrderNo = ((PaymentResponse) outPayService.wisHsPreparePayment(byOrder).getData()).getPayOrderNo();
        HsPayDto wisdom = hsPay(wisPayOrderNo);
        // Amount, method and time come from the caller and are stored as given, as the query below
        // checks.
        wisdom.setActualPayment(new BigDecimal("80.00"));
        wisdom.setPaymentMethod(3);
        wisdom.setPaymentTime("2026-01-02 10:20:30");
        assertEquals(wisPayOrderNo, outPayService.wisdomPay(wisdom).getData());
        // Only the new check order is paid; the new registration order stays pending at 10.
        assertEquals("10:30 10:10 20:20 51:30 51:20", orders());
        assertEquals("20 80.00 2026-01-02 10:20:30", jdbcTemplate.queryForObject("SELECT CONCAT(payment_status, ' ', actual_payment, ' ', payment_time)"
                + " FROM out_order_payment WHERE pay_order_no = ?", String.class, wisPayOrderNo));
    }

    /**
     * Mobile insurance where the platform holds the result: pay and refund notifications for
     * registration plus check, then online settlement and refund handed back for the drug order.
     */
    @Test
    void mobileAndOnlineInsuranceIsRecordedFromThePlatform() {
        // The card number is fixed here instead of coming from cardNo(). The expected fund share
        // in this test is 50%, not 70%.
        visit("李四", "360802198505052346");
        // 未在移动端确认：平台订单待支付，支付通知不记账
        String unpaid = ((MoveCreateOrderResponse) outPayService.moveHsPreparePayment(move(null, orderNos.get("10"), orderNos.get("51"))).getData()).getPayOrderNo();
        // Without payment authorization the platform order is not paid, so the notification
        // records nothing and reports failure.
        assertEquals("支付失败！", outPayService.payNotify(moveOrder(unpaid)).getMsg());

        // 移动端确认支付（居民医保统筹 50%），支付通知记账；平台退费后退款通知记账
        String payOrderNo = ((MoveCreateOrderResponse) outPayService.moveHsPreparePayment(move("AUTH" + no, orderNos.get("10"), orderNos.get("51"))).getData()).getPayOrderNo();
        // Platform status "6" follows confirmation, after which the notification records the
        // payment.
        assertEquals("6", ((MoveOrderInfoResponse) outPayService.moveOrderInfo(moveOrder(payOrderNo)).getData()).getOrdStas());
        assertEquals("200", outPayService.payNotify(moveOrder(payOrderNo)).getCode());
        assertEquals("10:20 20:10 51:20", orders());
        Map<String, Object> paid = payment(payOrderNo);
        // Settlement method 5 and payment method 3 are recorded, with fund 45.00, which is 50% of
        // 90.00.
        assertEquals("5 3 20 45.00", paid.get("settlement_method") + " " + paid.get("payment_method") + " " + paid.get("payment_status")
                + " " + paid.get("pub_cost"));
        assertEquals("90.00 45.00 1", settlement((String) paid.get("setl_id")));
        assertEquals("1:20:10.00 1:20:80.00", records(payOrderNo));
        // The settlement is cancelled on the platform. The order is then fetched (status "7"), and
        // its SETLINFO extension is passed to the refund notification as expContent.
        platformRefund(payOrderNo);
        MoveOrderInfoResponse refundedOrder = (MoveOrderInfoResponse) outPayService.moveOrderInfo(moveOrder(payOrderNo)).getData();
        assertEquals("7", refundedOrder.getOrdStas());
        MoveOrderInfoRequest refundNotify = moveOrder(payOrderNo);
        refundNotify.setExpContent(JSON.parseObject(refundedOrder.getExtData()).getString("SETLINFO"));
        assertEquals("200", outPayService.refundNotify(refundNotify).getCode());
        assertEquals("10:30 20:10 51:30", orders());
        assertEquals(30, payment(payOrderNo).get("payment_status"));
        // Refund records from this path carry status 22, while the bill and the orders end at 30.
        assertEquals("1:20:10.00 1:20:80.00 2:22:-10.00 2:22:-80.00", records(payOrderNo));

        // 互联网医院在平台结算、退费后带回结算结果
        String drugPayOrderNo = ((MoveCreateOrderResponse) outPayService.moveHsPreparePayment(move("AUTH" + no, orderNos.get("20"))).getData()).getPayOrderNo();
        // The drug order is prepared on the platform. Its settlement info and details are read
        // from the order's extData and handed to onLineHsPay as an online hospital would send
        // them.
        JSONObject ext = JSON.parseObject(((MoveOrderInfoResponse) outPayService.moveOrderInfo(moveOrder(drugPayOrderNo)).getData()).getExtData());
        OnlineHsPayDto online = new OnlineHsPayDto();
        online.setTenantId(1);
        online.setOutpatientNo(admission.getOutpatientNo());
        online.setPayOrderNo(drugPayOrderNo);
        online.setSettlementMethod(5);
        online.setInsuplcAdmdvs("360802");
        online.setMdtrtCertNo(admission.getPatientCardNo());
        online.setSetlinfo(ext.getObject("SETLINFO", Setlinfo.class));
        online.setSetldetail(ext.getJSONArray("setldetail").toJavaList(Setldetail.class));
        online.setOpter("9");
        online.setOpter_name("收费员");
        assertEquals("200", outPayService.onLineHsPay(online).getCode());
        assertEquals("10:30 20:20 51:30", orders());
        // The drug settles at 37.00 with fund 18.50, again 50%.
        assertEquals("37.00 18.50 1", settlement((String) payment(drugPayOrderNo).get("setl_id")));

        // 结算后已自动发药：先退药回库，再在平台退费
        int stock = stock();
        // Settlement has already dispensed the drug, so it is withdrawn first (stock rises by 2).
        // Then the platform refund runs, and its settlement result is passed to onlineHsRefund.
        OutPrescriptionDto withdrawal = new OutPrescriptionDto();
        withdrawal.setTenantId(1);
        withdrawal.setPrescriptionNo(prescriptionNo);
        withdrawal.setOperatorId(9);
        withdrawal.setOperatorName("药师");
        assertEquals("200", outPrescriptionService.withdrawalOfMedication(withdrawal).getCode());
        assertEquals(stock + 2, stock());
        PaymentResponse refund = platformRefund(drugPayOrderNo);
        OnlineHsRefundDto onlineRefund = new OnlineHsRefundDto();
        onlineRefund.setTenantId(1);
        onlineRefund.setPayOrderNo(drugPayOrderNo);
        onlineRefund.setSetlinfo(refund.getSetlinfo());
        onlineRefund.setSetldetail(refund.getSetldetail());
        onlineRefund.setOpter("9");
        onlineRefund.setOpterName("收费员");
        assertEquals(30, ((PayVo) outPayService.onlineHsRefund(onlineRefund).getData()).getPaymentStatus());
        assertEquals("10:30 20:30 51:30", orders());
        Map<String, Object> refunded = payment(drugPayOrderNo);
        assertEquals("37.00 0.00", refunded.get("refund_amount") + " " + refunded.get("actual_payment"));
    }

    /**
     * Reads the JSON that the service logs for each pre-settlement request and checks list codes,
     * unit price and diagnosis type.
     */
    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void preSettlementUploadsListCodesUnitPriceAndDiagnosisType(CapturedOutput output) {
        visit("李四", "360802198505052346");
        // The diagnosis row has diagnostic_type 2 and insurance diagnosis fields, so the uploaded
        // request carries a diagnosis entry.
        jdbcTemplate.update("INSERT INTO out_medical_record_diagnosis (tenant_id, patient_id, outpatient_no, diagnostic_type, diagnosis, icd_code,"
                + " hs_diagnosis, hs_icd_code) VALUES (1, ?, ?, 2, '感冒', 'J00', '急性鼻咽炎', 'J00.x00')", admission.getPatientId(), admission.getOutpatientNo());
        // 柜台预结算：阿莫西林每盒 24 粒，单价按粒上传；诊断方式 2 按诊断类别 3 上传
        HsPreparePayDto counter = prepare("36080000000000000002", orderNos.get("20"));
        // insutype is overridden to "390" for this patient before the counter pre-settlement.
        counter.setInsutype("390");
        assertEquals("200", outPayService.hsPreparePayment(counter).getCode());
        JSONObject request = lastPrepareRequest(output);
        JSONObject drug = request.getJSONArray("uploadInfoDetailRequest").getJSONObject(0);
        // The unit price is per capsule: 18.5 per box over 24 capsules is 0.7708333…, sent with
        // six decimals as 0.770833. Diagnostic type 2 is uploaded as diag_type 3.
        assertEquals("XJ01CAA040E001010100853 0.770833 3", drug.getString("med_list_codg") + " " + drug.getString("pric") + " "
                + request.getJSONArray("diseinfo").getJSONObject(0).getString("diag_type"));

        // 移动端预结算：挂号费带医保目录编码，药品带医保目录编码与院内编码
        outPayService.moveHsPreparePayment(move(null, orderNos.get("10"), orderNos.get("20")));
        // The mobile request uses camelCase keys. Entry 0 is the registration fee, whose hospital
        // code equals the outpatient type given at registration, and entry 1 is the drug.
        JSONObject moveRequest = lastPrepareRequest(output);
        JSONObject fee = moveRequest.getJSONArray("feedetailList").getJSONObject(0);
        JSONObject moveDrug = moveRequest.getJSONArray("feedetailList").getJSONObject(1);
        assertEquals("110200001 316678", fee.getString("medListCodg") + " " + fee.getString("medinsListCodg"));
        assertEquals("XJ01CAA040E001010100853 YP1001 0.770833 3", moveDrug.getString("medListCodg") + " " + moveDrug.getString("medinsListCodg") + " "
                + moveDrug.getString("pric") + " " + moveRequest.getJSONArray("diseinfoList").getJSONObject(1).getString("diagType"));
    }

    /**
     * pushEtube on a charged registration bill must not change the bill row or add any etube rows
     * for the patient.
     */
    @Test
    void pushEtubeLeavesThePaymentAndTheEtubeRecordsAsTheyAre() {
        visit("张三", cardNo());
        String payOrderNo = charge("10.00", "10");
        Map<String, Object> before = payment(payOrderNo);
        outPayServiceImpl.pushEtube(outOrderPaymentMapper.selectById((Integer) before.get("id")));
        // Map equality compares every column of the bill row before and after the push.
        assertEquals(before, payment(payOrderNo));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT (SELECT COUNT(*) FROM out_etube_patient_info WHERE patient_id = ?)"
                + " + (SELECT COUNT(*) FROM out_etube_patient_dossier WHERE patient_id = ?)", Integer.class, admission.getPatientId(), admission.getPatientId()));
    }

    /**
     * Pending-account charging, then bank and insurance payments and refunds, all through
     * firstPayment and firstPayRefund.
     */
    @Test
    void pendingAccountBankAndInsurancePayAndRefundThroughFirstPayment() {
        visit("张三", cardNo());
        // 挂账：收费即记到项目账上
        FeeBillCreationDto pending = new FeeBillCreationDto();
        // Settlement method 2 with a project number charges the bill to that project's account. It
        // becomes payment method 4 at status 20 at once, with the project number as transaction
        // number and 10.00 credited on the order.
        pending.setTenantId(1);
        pending.setOutpatientNo(admission.getOutpatientNo());
        pending.setOrderNoList(Collections.singletonList(orderNos.get("10")));
        pending.setAmount(new BigDecimal("10.00"));
        pending.setTotalAmount(new BigDecimal("10.00"));
        pending.setSettlementMethod(2);
        pending.setProjectNo("XM" + no);
        pending.setOperatorId(9);
        pending.setOperatorName("收费员");
        String pendingPayOrderNo = outPayService.orderCharge(pending).getData().getPayOrderNo();
        Map<String, Object> credited = payment(pendingPayOrderNo);
        assertEquals("4 20 XM" + no, credited.get("payment_method") + " " + credited.get("payment_status") + " " + credited.get("payment_transaction_no"));
        assertEquals("10.00", jdbcTemplate.queryForObject("SELECT credit_amount FROM out_order WHERE order_no = ?", String.class, orderNos.get("10")));

        // 工行付款码：未付款时支付失败，付款后已支付；退处方药品回库
        String bankPayOrderNo = charge("37.00", "20");
        PayDto bank = new PayDto();
        bank.setTenantId(1);
        bank.setPayOrderNo(bankPayOrderNo);
        bank.setAmount(new BigDecimal("37.00"));
        bank.setTotalAmount(new BigDecimal("37.00"));
        bank.setPaymentMethod(2);
        bank.setAuthCode("280000000000000002");
        bank.setOperatorId(9);
        bank.setOperatorName("收费员");
        // Method 2 with an auth code goes to the bank. The unpaid stub gives this message, and the
        // paid stub gives status 20.
        assertEquals("订单支付失败: 未支付", outPayService.firstPayment(bank).getMsg());
        pay(true);
        assertEquals(20, outPayService.firstPayment(bank).getData().getPaymentStatus());
        int stock = stock();
        // A full refund of the drug order sets the bill to 30 and puts the 2 boxes back in stock.
        assertEquals(30, outPayService.firstPayRefund(refund(bankPayOrderNo, "37.00", "20")).getData().getPaymentStatus());
        assertEquals(stock + 2, stock());

        // 医保：预结算后按预结算结果结算，整单撤销结算退费
        String hsPayOrderNo = ((PaymentResponse) outPayService.hsPreparePayment(prepare("36010000000000000001", orderNos.get("51"))).getData()).getPayOrderNo();
        // Method 3 through firstPayment settles this bill using the pre-settlement already stored
        // for it.
        PayDto insurance = new PayDto();
        insurance.setTenantId(1);
        insurance.setPayOrderNo(hsPayOrderNo);
        insurance.setAmount(new BigDecimal("80.00"));
        insurance.setTotalAmount(new BigDecimal("80.00"));
        insurance.setPaymentMethod(3);
        insurance.setOperatorId(9);
        insurance.setOperatorName("收费员");
        assertEquals(20, outPayService.firstPayment(insurance).getData().getPaymentStatus());
        assertEquals(30, outPayService.firstPayRefund(refund(hsPayOrderNo, "80.00", "51")).getData().getPaymentStatus());
        Map<String, Object> hsRefunded = payment(hsPayOrderNo);
        // The reversing settlement holds −80.00 with fund −56.00 (70% of 80.00) and status 2.
        assertEquals("-80.00 -56.00 2", settlement((String) hsRefunded.get("refund_setl_id")));

        // Registration stays paid on the project account, while drug and check are fully refunded.
        assertEquals("10:20 20:30 51:30", orders());
        // Only the check order's payment and refund records sit under the insurance bill.
        assertEquals("1:20:80.00 2:30:-80.00", records(hsPayOrderNo));
    }
}
