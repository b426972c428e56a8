/*
 * Tests of the order service against the database. visit() inserts an admission with a random
 * visit number and derives a patient id from it. Helpers insert prescriptions with drugs and
 * treatment items with detail charges through mappers. saveVisit places a registration order, a
 * Western-drug order and an examination order, then maps each order type code to its order number.
 * Tests save orders of every type, page and list fees, look orders up by prescription, mainId and
 * patient, and apply a payment. pay() marks single orders paid with direct SQL so that the queries
 * see a mix of pending and paid orders.
 */
package com.eltavel.outpatient.web.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eltavel.outpatient.api.dto.order.FeeManagemenDto;
import com.eltavel.outpatient.api.dto.order.PaymentOrderUpdateDTO;
import com.eltavel.outpatient.api.dto.order.QueryFeeDetailsDto;
import com.eltavel.outpatient.api.dto.order.QueryFeeDetailsListDto;
import com.eltavel.outpatient.api.dto.order.QueryOrderDto;
import com.eltavel.outpatient.api.dto.order.SaveOrderDto;
import com.eltavel.outpatient.api.enums.OrderTypeEnum;
import com.eltavel.outpatient.api.model.order.OutOrder;
import com.eltavel.outpatient.api.model.order.OutOrderPayment;
import com.eltavel.outpatient.api.model.order.WisOutOrder;
import com.eltavel.outpatient.api.model.prescription.OutPrescription;
import com.eltavel.outpatient.api.model.prescription.OutPrescriptionDrug;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentDetails;
import com.eltavel.outpatient.api.model.treatment.OutTreatmentItems;
import com.eltavel.outpatient.api.util.DateUtils;
import com.eltavel.outpatient.api.util.PageResult;
import com.eltavel.outpatient.api.vo.order.QueryFeeDetailsListVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeDetailsVo;
import com.eltavel.outpatient.api.vo.order.QueryFeeManagementVo;
import com.eltavel.outpatient.data.repository.OutOrderPaymentMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionDrugMapper;
import com.eltavel.outpatient.data.repository.OutPrescriptionMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentDetailsMapper;
import com.eltavel.outpatient.data.repository.OutTreatmentItemsMapper;
import com.eltavel.outpatient.web.mvc.utils.RedisUtil;
import com.eltavel.outpatient.web.service.OutOrderService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
@AutoConfigureMockMvc
class OutOrderServiceImplTest {

    @Autowired
    private OutOrderService outOrderService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private OutPrescriptionMapper outPrescriptionMapper;

    @Autowired
    private OutPrescriptionDrugMapper outPrescriptionDrugMapper;

    @Autowired
    private OutTreatmentItemsMapper outTreatmentItemsMapper;

    @Autowired
    private OutTreatmentDetailsMapper outTreatmentDetailsMapper;

    @Autowired
    private OutOrderPaymentMapper outOrderPaymentMapper;

    /**
     * Random per test and reused as a suffix for visit, prescription and payment numbers.
     */
    private String no;

    private String outpatientNo;

    /**
     * Derived from no rather than from a patient row, so it exists only on the admission and
     * orders.
     */
    private Integer patientId;

    private Integer admissionId;

    @BeforeEach
    void visit() {
        no = UUID.randomUUID().toString().substring(0, 8);
        outpatientNo = "MZ" + no;
        // Seven hex digits parsed in base 16 stay at or below 268435455 and fit an int, whereas
        // eight could exceed Integer.MAX_VALUE and make parseInt throw. For example, "0000abc"
        // gives 2748.
        patientId = Integer.parseInt(no.substring(0, 7), 16);
        jdbcTemplate.update("INSERT INTO out_admission (tenant_id, outpatient_no, patient_id, patient_name, status)"
                + " VALUES (1, ?, ?, '张三', 2)", outpatientNo, patientId);
        // Reads back the generated admission id, which every order carries.
        admissionId = jdbcTemplate.queryForObject("SELECT id FROM out_admission WHERE outpatient_no = ?", Integer.class, outpatientNo);
    }

    /**
     * Each order adds 1.50 of other payment. The assertions expect the stored total to be the
     * order amount plus 1.50, so 10.00 gives 11.50.
     */
    private SaveOrderDto order(String prescriptionNo, String amount) {
        SaveOrderDto dto = new SaveOrderDto();
        dto.setTenantId(1);
        dto.setOperatorId(9);
        dto.setAdmissionId(admissionId);
        dto.setOutpatientNo(outpatientNo);
        dto.setPrescriptionNo(prescriptionNo);
        dto.setPatientId(patientId);
        dto.setPatientName("张三");
        dto.setPatientCardNo("360101199001011234");
        dto.setOrderAmount(new BigDecimal(amount));
        dto.setActualOtherPayment(new BigDecimal("1.50"));
        dto.setRegTime(new Date());
        return dto;
    }

    /**
     * The mainId may be null. saveVisit and ordersAreLookedUp give two prescriptions the same "M"
     * + no so that lookups by mainId find both.
     */
    private String prescriptionWithDrugs(String suffix, String mainId) {
        String prescriptionNo = "CF" + no + suffix;
        OutPrescription prescription = new OutPrescription();
        prescription.setTenantId(1);
        prescription.setPrescriptionNo(prescriptionNo);
        prescription.setOutpatientNo(outpatientNo);
        prescription.setMainId(mainId);
        outPrescriptionMapper.insert(prescription);
        // The two active drugs come to 2 × 12.50 + 1 × 8.00 = 33.00, matching the amount passed
        // for drug orders. The status-0 drug is expected to stay out of the fee item lists.
        drug(prescriptionNo, "阿莫西林", "2", "12.50", 1);
        drug(prescriptionNo, "布洛芬", "1", "8.00", 1);
        drug(prescriptionNo, "已删除药品", "1", "5.00", 0);
        return prescriptionNo;
    }

    private void drug(String prescriptionNo, String name, String quantity, String price, int status) {
        OutPrescriptionDrug drug = new OutPrescriptionDrug();
        drug.setTenantId(1);
        drug.setPrescriptionNo(prescriptionNo);
        drug.setDrugName(name);
        drug.setSpecification("0.25g*24粒");
        drug.setMedicalInsuranceCode("YB" + name.length());
        drug.setQuantity(new BigDecimal(quantity));
        drug.setDrugPriceAmount(new BigDecimal(price));
        // The total is price times quantity, so the first drug's 12.50 × 2 becomes the 25.00
        // asserted in the fee details.
        drug.setTotalDrugAmount(new BigDecimal(price).multiply(new BigDecimal(quantity)));
        drug.setStatus(status);
        outPrescriptionDrugMapper.insert(drug);
    }

    /**
     * The item is charged 80.00, and its two detail charges of 60.00 and 20.00 add up to it. The
     * item id, returned as text, is passed as the order's prescription number to tie the order to
     * this item.
     */
    private String treatmentWithDetails(int category) {
        OutTreatmentItems item = new OutTreatmentItems();
        item.setTenantId(1);
        item.setOutpatientNo(outpatientNo);
        item.setName("胸部CT");
        item.setItemsCode("XM01");
        item.setTreatmentCategory(category);
        item.setQuantity(1);
        item.setUnitPriceAmount(new BigDecimal("80.00"));
        item.setTotalAmount(new BigDecimal("80.00"));
        outTreatmentItemsMapper.insert(item);
        for (String[] charge : new String[][]{{"CT平扫", "60.00"}, {"胶片", "20.00"}}) {
            OutTreatmentDetails detail = new OutTreatmentDetails();
            // Relies on the item insert having filled in the generated id.
            detail.setOutTreatmentId(item.getId());
            detail.setTreatmentName(charge[0]);
            detail.setQuantity(1);
            detail.setUnitPriceAmount(new BigDecimal(charge[1]));
            detail.setTotalAmount(new BigDecimal(charge[1]));
            outTreatmentDetailsMapper.insert(detail);
        }
        return String.valueOf(item.getId());
    }

    /**
     * 挂号、西药处方、检查各一单，返回订单类型 -> 订单号
     */
    private Map<String, String> saveVisit() {
        // getEnumByDrugType("1") and getEnumByProjectType("51") pick the order type from those
        // codes. They produce the type codes 20 and 51 that the tests use as map keys, alongside
        // 10 for registration.
        outOrderService.saveOrder(OrderTypeEnum.REGISTERED_ORDINARY_ORDERS, order(null, "10.00"));
        outOrderService.saveOrder(OrderTypeEnum.getEnumByDrugType("1"), order(prescriptionWithDrugs("1", "M" + no), "33.00"));
        outOrderService.saveOrder(OrderTypeEnum.getEnumByProjectType("51"), order(treatmentWithDetails(51), "80.00"));
        // toMap throws on a duplicate key, so this needs exactly one order per type for the visit.
        return orders().stream().collect(Collectors.toMap(OutOrder::getOrderType, OutOrder::getOrderNo));
    }

    private List<OutOrder> orders() {
        QueryOrderDto dto = new QueryOrderDto();
        dto.setOutpatientNo(outpatientNo);
        return outOrderService.queryByPresNoAndOutNo(dto).getData();
    }

    private QueryFeeDetailsDto feeQuery() {
        QueryFeeDetailsDto dto = new QueryFeeDetailsDto();
        dto.setTenantId(1);
        dto.setOutpatientNo(outpatientNo);
        dto.setPatientId(patientId);
        return dto;
    }

    private void pay(String orderNo) {
        // The tests treat payment_status 20 as paid, while newly saved orders carry 10.
        jdbcTemplate.update("UPDATE out_order SET payment_status = 20 WHERE order_no = ?", orderNo);
    }

    @Test
    void ordersAreSavedForEachTypeTheCallersPass() {
        outOrderService.saveOrder(OrderTypeEnum.REGISTERED_ORDINARY_ORDERS, order(null, "10.00"));
        String[] drugTypes = {"1", "2", "3"};
        for (String drugType : drugTypes) {
            outOrderService.saveOrder(OrderTypeEnum.getEnumByDrugType(drugType), order(prescriptionWithDrugs(drugType, null), "33.00"));
        }
        for (int category : new int[]{50, 51, 53, 54}) {
            outOrderService.saveOrder(OrderTypeEnum.getEnumByProjectType(String.valueOf(category)),
                    order(treatmentWithDetails(category), "80.00"));
        }
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT order_type, order_entry_name, amount, total_amount,"
                + " payment_status, delivery_status, number_charges, order_no FROM out_order WHERE outpatient_no = ? ORDER BY id", outpatientNo);
        // Drug types 1 to 3 are expected to map to order types 20, 30 and 40, and each project
        // category to the order type with the same number.
        assertEquals("10 20 30 40 50 51 53 54", rows.stream().map(r -> String.valueOf(r.get("order_type"))).collect(Collectors.joining(" ")));
        assertEquals("挂号费 西药费 中药费 中成药费 检验费 检查费 治疗费 手术费",
                rows.stream().map(r -> (String) r.get("order_entry_name")).collect(Collectors.joining(" ")));
        // The registration total is 10.00 plus 1.50. Line two's amount is the drug order's 33.00
        // plus 1.50.
        assertEquals("11.50", rows.get(0).get("total_amount").toString());
        assertEquals("34.50", rows.get(1).get("amount").toString());
        // Only the registration order is saved with delivery status 0.
        assertEquals("0 1 1 1 1 1 1 1", rows.stream().map(r -> String.valueOf(r.get("delivery_status"))).collect(Collectors.joining(" ")));
        rows.forEach(r -> assertEquals(10, ((Number) r.get("payment_status")).intValue()));
        rows.forEach(r -> assertEquals(1, ((Number) r.get("number_charges")).intValue()));
        // Saving the registration order writes its number back onto the admission row.
        assertEquals(rows.get(0).get("order_no"), jdbcTemplate.queryForObject("SELECT order_no FROM out_admission WHERE id = ?", String.class, admissionId));

        // 同一处方再次保存：改原订单，不新增；双通道处方待支付
        SaveOrderDto again = order("CF" + no + "1", "40.00");
        // Uses the same prescription number as the first Western-drug order. The single existing
        // row must take the new total of 40.00 + 1.50 and keep its original order number.
        again.setPrescriptionType("5");
        outOrderService.saveOrder(OrderTypeEnum.PRESCRIPTION_WESTERN_MEDICINE_ORDERS, again);
        Map<String, Object> changed = jdbcTemplate.queryForMap("SELECT COUNT(*) AS n, MAX(total_amount) AS total, MAX(payment_status) AS status,"
                + " MAX(order_no) AS order_no FROM out_order WHERE prescription_no = ?", "CF" + no + "1");
        assertEquals(1, ((Number) changed.get("n")).intValue());
        assertEquals("41.50", changed.get("total").toString());
        assertEquals(5, ((Number) changed.get("status")).intValue());
        assertEquals(rows.get(1).get("order_no"), changed.get("order_no"));
    }

    @Test
    void feesOfTheSavedOrders() {
        Map<String, String> orderNos = saveVisit();
        // queryFeeDetails is expected to return this key's value as isPrintReg.
        redisUtil.set(outpatientNo + "_isPrintReg", "1", 60);

        FeeManagemenDto page = new FeeManagemenDto();
        page.setTenantId(1);
        page.setOutpatientNo(outpatientNo);
        page.setStarTime(DateUtils.getCurrentDate(DateUtils.SIMPLE_PATTERN));
        page.setEndTime(DateUtils.getCurrentDate(DateUtils.SIMPLE_PATTERN));
        page.setCurrent(1);
        // Three orders at two per page make two pages. The first page is expected to hold the last
        // two saved orders in reverse saving order.
        page.setSize(2);
        PageResult<QueryFeeManagementVo> fees = outOrderService.feeManagement(page).getData();
        assertEquals(3, fees.getTotal());
        assertEquals(2, fees.getPages());
        assertEquals("51 20", fees.getRecords().stream().map(QueryFeeManagementVo::getOrderType).collect(Collectors.joining(" ")));

        QueryFeeDetailsVo pending = outOrderService.queryFeeDetails(feeQuery()).getData();
        assertEquals(3, pending.getOrderList().size());
        assertEquals("张三", pending.getPatientName());
        assertNull(pending.getPatientCardNo());
        assertEquals("1", pending.getIsPrintReg());

        // Once the drug order is paid, the pending queries list only the other two.
        // queryFeeDetailsByPId groups by visit and still lists all three orders of the single
        // visit.
        pay(orderNos.get("20"));
        assertEquals(2, outOrderService.queryFeeDetails(feeQuery()).getData().getOrderList().size());
        assertEquals(2, outOrderService.queryFeeDetailsByPatientId(feeQuery()).getData().getOrderList().size());
        List<QueryFeeDetailsVo> visits = outOrderService.queryFeeDetailsByPId(feeQuery()).getData();
        assertEquals(1, visits.size());
        assertEquals(3, visits.get(0).getOrderList().size());
        // The paid-fee list holds the drug order with 33.00 + 1.50.
        assertEquals("34.50", outOrderService.queryFeePaidDetails(feeQuery()).getData().get(0).getTotalAmount().toString());

        QueryFeeDetailsDto byOrder = feeQuery();
        byOrder.setOrderNo(orderNos.get("10"));
        assertEquals(orderNos.get("10"), outOrderService.wisQueryFeeDetailsByOrderNo(byOrder).getData().getOrderList().get(0).getOrderNo());
        byOrder.setOrderNo(orderNos.get("20"));
        // For a paid order the order list comes back null rather than empty.
        assertNull(outOrderService.wisQueryFeeDetailsByOrderNo(byOrder).getData().getOrderList());

        QueryFeeDetailsListDto items = new QueryFeeDetailsListDto();
        items.setOrderNo(orderNos.get("20"));
        List<QueryFeeDetailsListVo> drugs = outOrderService.queryFeeDetailsByProjectID(items).getData();
        assertEquals("阿莫西林 布洛芬", drugs.stream().map(QueryFeeDetailsListVo::getName).collect(Collectors.joining(" ")));
        assertEquals("25.00", drugs.get(0).getTotalDrugAmount().toString());
        assertEquals(2, drugs.get(0).getNumberOfStickers());
        items.setOrderNo(orderNos.get("51"));
        // An examination order expands into its two detail charges.
        assertEquals(2, outOrderService.queryFeeDetailsByProjectID(items).getData().size());
        items.setOrderNo(orderNos.get("10"));
        // A registration order returns one entry carrying the order total, 10.00 + 1.50.
        assertEquals("11.50", outOrderService.queryFeeDetailsByProjectID(items).getData().get(0).getTotalDrugAmount().toString());
        items.setOrderNo("DD" + no);
        assertEquals("找不到订单!", outOrderService.queryFeeDetailsByProjectID(items).getMsg());

        // 查不到的订单号（如已作废）跳过，不影响其余订单
        List<String> all = Arrays.asList(orderNos.get("10"), orderNos.get("20"), "DD" + no, orderNos.get("51"));
        List<QueryFeeDetailsListVo> details = outOrderService.queryFeeDetailsByOrderNo(all);
        // Drugs and treatment detail charges are expanded here. The second entry belongs to the
        // drug order, which is why it shows paid status 20.
        assertEquals("挂号费 阿莫西林 布洛芬 CT平扫 胶片", details.stream().map(QueryFeeDetailsListVo::getName).collect(Collectors.joining(" ")));
        assertEquals(20, details.get(1).getPaymentStatus());
        List<QueryFeeDetailsListVo> feeItems = outOrderService.queryFeeItemByOrderNo(all);
        // Unlike the details above, this lists the treatment item itself at its 80.00 total
        // instead of its charges.
        assertEquals("挂号费 阿莫西林 布洛芬 胸部CT", feeItems.stream().map(QueryFeeDetailsListVo::getName).collect(Collectors.joining(" ")));
        assertEquals("80.00", feeItems.get(3).getTotalDrugAmount().toString());
    }

    @Test
    void ordersAreLookedUp() {
        Map<String, String> orderNos = saveVisit();
        String secondPrescription = prescriptionWithDrugs("2", "M" + no);
        // Drug type "3" gives order type 40, and this second prescription shares mainId "M" + no
        // with the first.
        outOrderService.saveOrder(OrderTypeEnum.getEnumByDrugType("3"), order(secondPrescription, "20.00"));

        // Only two of the three prescription numbers have orders; the one ending in 9 was never
        // saved.
        List<OutOrder> drugOrders = outOrderService.getOrderListByPrescriptionNos(Arrays.asList("20", "30", "40"),
                Arrays.asList("CF" + no + "1", secondPrescription, "CF" + no + "9"));
        assertEquals(2, drugOrders.size());

        QueryOrderDto dto = new QueryOrderDto();
        dto.setOutpatientNo(outpatientNo);
        // Registration, the two drug orders and the examination order make four.
        assertEquals(4, outOrderService.queryByPresNoAndOutNo(dto).getData().size());
        dto.setPrescriptionNo(secondPrescription);
        assertEquals("40", outOrderService.queryByPresNoAndOutNo(dto).getData().get(0).getOrderType());
        dto.setPrescriptionNo(null);
        dto.setOrderType(10);
        assertEquals(orderNos.get("10"), outOrderService.queryByPresNoAndOutNo(dto).getData().get(0).getOrderNo());

        dto.setMainId("M" + no);
        // With orderType 10 still set, one order matches this mainId. After it is cleared, the two
        // prescription orders sharing the mainId are returned.
        assertEquals(1, outOrderService.queryByMainIdAndOutNo(dto).getData().size());
        dto.setOrderType(null);
        assertEquals(2, outOrderService.queryByMainIdAndOutNo(dto).getData().size());
        dto.setMainId("N" + no);
        assertEquals("处方查新为空,mainId:N" + no, outOrderService.queryByMainIdAndOutNo(dto).getMsg());

        pay(orderNos.get("10"));
        // With registration paid, three orders wait. The examination order's total is 80.00 +
        // 1.50.
        List<WisOutOrder> waiting = outOrderService.queryByWaitPayByPatientId(patientId, 1).getData();
        assertEquals("40 51 20", waiting.stream().map(WisOutOrder::getOrderType).collect(Collectors.joining(" ")));
        assertEquals("81.50", waiting.get(1).getTotalAmount().toString());
    }

    @Test
    void paidOrdersAndPaymentAreUpdated() {
        Map<String, String> orderNos = saveVisit();
        String payOrderNo = "ZF" + no;
        // The drug and examination orders share one pay order number, and registration stays
        // outside it.
        jdbcTemplate.update("UPDATE out_order SET pay_order_no = ? WHERE order_no IN (?, ?)", payOrderNo, orderNos.get("20"), orderNos.get("51"));
        OutOrderPayment payment = new OutOrderPayment();
        payment.setTenantId(1);
        payment.setPayOrderNo(payOrderNo);
        payment.setOutpatientNo(outpatientNo);
        payment.setPaymentStatus(10);
        payment.setStatus(1);
        outOrderPaymentMapper.insert(payment);

        PaymentOrderUpdateDTO dto = new PaymentOrderUpdateDTO();
        dto.setOutTradeNo(payOrderNo);
        dto.setTransactionId("WX" + no);
        dto.setPayTime(new Date());
        dto.setDeliveryStatus(2);
        assertEquals("200", outOrderService.paymentOrderUpdate(dto).getCode());

        // Only the orders linked to the pay order move to status 20 with the requested delivery
        // status 2. Registration keeps 10 and 0.
        assertEquals("10:10:0 20:20:2 51:20:2", jdbcTemplate.queryForList("SELECT CONCAT(order_type, ':', payment_status, ':', delivery_status)"
                + " FROM out_order WHERE outpatient_no = ? ORDER BY order_type", String.class, outpatientNo).stream().collect(Collectors.joining(" ")));
        OutOrderPayment paid = outOrderPaymentMapper.selectById(payment.getId());
        assertEquals(20, paid.getPaymentStatus());
        assertEquals(1, paid.getPaymentMethod());
        assertEquals("WX" + no, paid.getPaymentTransactionNo());
        // Both times are formatted with the same pattern, so only the parts that pattern keeps
        // need to match.
        assertEquals(DateUtils.dateToSimpleString(dto.getPayTime()), DateUtils.dateToSimpleString(paid.getPaymentTime()));
    }
}
