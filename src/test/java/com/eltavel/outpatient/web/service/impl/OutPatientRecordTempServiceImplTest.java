/*
 * Runs the supplementary outpatient record service against the full Spring context and database.
 * One test adds a record, reads it back through SQL and the paged list to check masking, then
 * drives approval through the service while changing the approval flag with direct SQL. The other
 * test adds the same card number from eight threads at once and counts the rows. Card numbers are
 * randomized per run, so every query by card number sees only this run's rows.
 */
package com.eltavel.outpatient.web.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavel.outpatient.api.model.datacenter.ApprovalDTO;
import com.eltavel.outpatient.api.model.datacenter.OutPatientRecordTempDTO;
import com.eltavel.outpatient.api.model.datacenter.OutPatientRecordTempEntity;
import com.eltavel.outpatient.web.service.OutPatientRecordTempService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringBootTest
@AutoConfigureMockMvc
class OutPatientRecordTempServiceImplTest {

    @Autowired
    private OutPatientRecordTempService outPatientRecordTempService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void recordsAreAddedListedMaskedAndApprovedOnce() {
        // "3601" plus 14 random hex characters makes an 18-character card number unique to this
        // run.
        String cardNo = "3601" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
        OutPatientRecordTempEntity entity = new OutPatientRecordTempEntity();
        entity.setName("补录张三");
        entity.setPhone("13812345678");
        entity.setCardNo(cardNo);
        // Name, phone and card number are set but sex is not, so add rejects the record. Setting
        // sex on the next line is the only change that lets the same entity through.
        assertEquals("必要参数缺失!", outPatientRecordTempService.add(entity).getMsg());
        entity.setSex("2");
        assertTrue(outPatientRecordTempService.add(entity).isSuccess());
        Map<String, Object> added = jdbcTemplate.queryForMap("SELECT * FROM out_patient_record_temp WHERE card_no = ?", cardNo);
        long id = (Long) added.get("id");
        assertTrue(id > 100000000L);
        // Records added through the service start with approval_identify "1", which approval
        // treats as already approved (asserted below).
        assertEquals("1", added.get("approval_identify"));

        // 列表新的在前，姓名、手机号、证件号脱敏，性别给出名称
        OutPatientRecordTempDTO dto = new OutPatientRecordTempDTO();
        // The list puts newest rows first, so with 50 per page the new row is expected on page 1.
        // If it is not there, get() fails the test.
        dto.setCurrent(1);
        dto.setSize(50);
        OutPatientRecordTempEntity listed = outPatientRecordTempService.pageList(dto).getData().getList().stream()
                .filter(r -> r.getId() == id).findFirst().get();
        // The name keeps its first and last character, and the phone keeps its first 3 and last 4
        // digits. The card number keeps its first 4 and last 4 characters, so 18 characters become
        // 4 + 10 asterisks + 4.
        assertEquals("补**三", listed.getName());
        assertEquals("138****5678", listed.getPhone());
        assertEquals(cardNo.substring(0, 4) + "**********" + cardNo.substring(14), listed.getCardNo());
        // The stored sex code "2" is listed with the name 女.
        assertEquals("女", listed.getSexName());

        // 补录的记录无需审批；数据中台推来的（未审批）审批后记下审批记录并标为已审批，再审批时拒绝
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("userName", "%E5%AE%A1%E6%A0%B8%E5%91%98");
        // approval runs with a mock request that carries a userName header and is bound to this
        // thread. The binding is cleared at the end so it does not carry over into other work on
        // the same thread.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        ApprovalDTO approval = new ApprovalDTO();
        approval.setOutPatientRecordTempId(id);
        approval.setApprovalStatus("2");
        approval.setApprovalRemake("材料不全");
        assertEquals("数据已审批!", outPatientRecordTempService.approval(approval).getMsg());
        // Forcing approval_identify to "0" puts the row in the unapproved state of a record pushed
        // from the data center, so the next approval goes through.
        jdbcTemplate.update("UPDATE out_patient_record_temp SET approval_identify = '0' WHERE id = ?", id);
        assertTrue(outPatientRecordTempService.approval(approval).isSuccess());
        // The approval record stores the approver name, status and remark, which are joined here
        // with "|" for one comparison.
        assertEquals("审核员|2|材料不全", jdbcTemplate.queryForObject(
                "SELECT CONCAT_WS('|', approval_name, approval_status, approval_remake) FROM out_approval_record WHERE out_patient_record_temp_id = ?", String.class, id));
        assertEquals("1", jdbcTemplate.queryForObject("SELECT approval_identify FROM out_patient_record_temp WHERE id = ?", String.class, id));
        // The successful approval set the flag back to "1", so a repeat approval is refused.
        assertEquals("数据已审批!", outPatientRecordTempService.approval(approval).getMsg());
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void recordsAddedTogetherEachGetTheirOwnId() throws Exception {
        String cardNo = "3602" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
        // Eight workers wait on one latch so that their add calls start together. All of them must
        // succeed, and eight rows must exist for the shared card number, so concurrent adds
        // neither fail nor overwrite each other.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        CountDownLatch start = new CountDownLatch(1);
        List<Future<Boolean>> added = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            added.add(pool.submit(() -> {
                OutPatientRecordTempEntity entity = new OutPatientRecordTempEntity();
                entity.setName("补录李四");
                entity.setSex("1");
                entity.setCardNo(cardNo);
                start.await();
                return outPatientRecordTempService.add(entity).isSuccess();
            }));
        }
        start.countDown();
        try {
            for (Future<Boolean> result : added) {
                // The 30-second bound turns a hung add into a test failure instead of blocking
                // forever.
                assertTrue(result.get(30, TimeUnit.SECONDS));
            }
        } finally {
            pool.shutdown();
        }
        assertEquals(8, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM out_patient_record_temp WHERE card_no = ?", Integer.class, cardNo));
    }
}
