package com.eltavel.outpatient.web.service;

import com.eltavel.outpatient.api.model.OutEtubePatientDossierEntity;

/**
 * 专家工作室（E管）
 */
public interface ExpertStudioService {

    /**
     * 更新患者档案
     */
    void updatePatientDossier(OutEtubePatientDossierEntity dossier);
}
