package com.eltavel.outpatient.api.hsModel.respones;

import lombok.Data;

/**
 * 签到（9001）输出
 */
@Data
public class HsSigninResponse {

    /**
     * 签到信息
     */
    private Signinoutb signinoutb;
}
