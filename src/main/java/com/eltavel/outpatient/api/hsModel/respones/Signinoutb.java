package com.eltavel.outpatient.api.hsModel.respones;

import lombok.Data;

/**
 * 签到信息（9001）
 */
@Data
public class Signinoutb {

    /**
     * 签到编号
     */
    private String sign_no;
}
