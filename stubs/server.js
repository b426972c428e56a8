/*
 * 外部服务的替身（stand-in），只在本机开发和测试时代替以下三个拿不到的服务：
 *   /sys  HIS系统服务：医生、科室、字典值、药品与药房库存、物资、系统参数、收费项目（SysServiceFeign）
 *   /sdk  SDK服务：工行付款码支付与退款、微信支付/查单/退款、小票打印、病历生成、CDSS（SdkServiceFeign），及微信缴费通知（remote.wechatPushUrl）、
 *         合理用药审查/提交（remote.rationalDrugUseUrl）、互联网医院主单类型与处方状态回传（remote.onlinePresUrl、onlinePresStatusUrl）
 *   /hs   医保平台：签到、参保信息、预结算/结算/退费、费用与结算清单上传和查询（HsServiceFeign）
 *   /hs/center  处方流转平台：外流处方上传与撤销（center.url / center.url2，HsPrescriptionUploadServiceImpl 用 HttpUtils 直接调用）
 *   /sdk/tisane/push  代煎平台：中药处方推送（dh.push.prescription，表单字段 jsondhy）
 * 只提供 com.eltavel.outpatient.web.feign 下三个 Feign 接口调用的路径；每个应答都由请求本身和
 * stubs/data.json 算出（查得到才回、库存真扣减、医保金额按请求里的明细计算），状态只在内存中，重启即复位。
 * 工行与微信支付/退款是计费替身：默认回答"未支付/未退款"，测试须先调用
 *   POST /sdk/__control/pay  {"pay":true}
 * 才会真正支付和退款（{"pay":false} 关闭）。
 * 启动：node stubs/server.js（只监听 127.0.0.1，端口取环境变量 STUBS_PORT，默认 18090）
 * 只用 Node 自带模块。
 */
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const clone = (o) => JSON.parse(JSON.stringify(o));

// ---------- 内存状态 ----------
const state = {
    pay: false,                                // 工行支付/退款开关，默认关闭
    pharmacyStock: clone(data.pharmacyStock),  // 药房库存（按批次）
    materialStock: clone(data.materialStock),  // 物资库存（按批次）
    stockMoves: [],                            // 库存变动流水：出库为负数
    materialOuts: {},                          // 物资出库单 id -> 出库单
    drugOuts: {},                              // 药房出库单 id -> 出库单（状态 1 待发药、2 已发药、3 已作废、4 已退药）
    bankOrders: {},                            // 工行订单 orderNo -> 订单
    wechatOrders: {},                          // 微信订单 orderNo -> 订单
    balances: {},                              // 医保个人账户余额（分）psn_no|insutype -> 分
    visits: {},                                // 医保就诊 mdtrt_id -> 就诊
    preSettles: {},                            // 预结算 mdtrt_id -> 预结算
    settles: {},                               // 结算 setl_id -> 结算
    moveOrders: {},                            // 移动支付订单 payOrderNo -> 订单
    setlLists: {},                             // 结算清单 setl_id -> 清单
    uploads: [],                               // 4201/4301 上传记录
    uploadLogs: [],                            // 上传日志
    receipts: [],                              // 打印过的小票
    wechatPushes: [],                          // 推送过的微信缴费通知
    rxUploads: {},                             // 外流处方 hospRxno -> 上传记录
    tisanePushes: {},                          // 代煎推送 pspnum -> 推送记录
    rationalSubmits: {},                       // 合理用药提交 处方号 -> 提交记录
    onlineOrders: clone(data.onlineOrders)     // 互联网医院主单
};
data.insured.forEach((p) => p.insuinfo.forEach((i) => {
    state.balances[p.psn_no + '|' + i.insutype] = toCents(i.balc);
}));

let seq = 0;
const pad = (n, w) => String(n).padStart(w, '0');
function now() {
    const d = new Date();
    return d.getFullYear() + '-' + pad(d.getMonth() + 1, 2) + '-' + pad(d.getDate(), 2) + ' '
        + pad(d.getHours(), 2) + ':' + pad(d.getMinutes(), 2) + ':' + pad(d.getSeconds(), 2);
}
const stamp = () => now().replace(/\D/g, '');
const nextNo = (prefix) => prefix + stamp() + pad(++seq, 4);

// 金额一律按分计算，避免浮点误差
function toCents(v) {
    if (v === null || v === undefined || v === '') return 0;
    const n = Number(v);
    if (!Number.isFinite(n)) throw new Error('金额格式错误：' + v);
    return Math.round(n * 100);
}
const yuan = (c) => Number((c / 100).toFixed(2));

// ---------- 应答 ----------
class Fail extends Error {
    constructor(msg, data) {
        super(msg);
        this.data = data;
    }
}
const ok = (d) => ({code: '200', msg: '操作成功', data: d === undefined ? null : d});
const fail = (msg, d) => {
    throw new Fail(msg, d);
};
const need = (v, msg) => (v === null || v === undefined || v === '' ? fail(msg) : v);
// 医保平台交易的统一输出
const hsOk = (output) => ok({infcode: 0, err_msg: '', output});
const hsFail = (msg) => fail(msg, {infcode: -1, err_msg: msg, output: null});

// ---------- HIS系统服务 ----------
const deptById = (id) => data.departments.find((d) => String(d.id) === String(id));
const drugById = (id) => data.drugs.find((d) => d.id === String(id));
const materialById = (id) => data.materials.find((m) => m.id === String(id) || String(m.internalCode) === String(id));

function doctorVo(body, checkEnabled) {
    const d = data.doctors.find((x) => String(x.id) === String(need(body.id, '医生ID不能为空')));
    if (!d) fail('医生不存在：' + body.id);
    if (checkEnabled && !d.enabled) fail('医生未启用：' + d.userName);
    const dept = deptById(d.deptId) || {};
    return ok({
        userId: d.id, userName: d.userName, avatar: d.avatar, doctorTitle: d.doctorTitle, hsCode: d.hsCode,
        departmentId: String(d.deptId), departmentName: dept.departmentName
    });
}

function drugVo(d) {
    const v = clone(d);
    delete v.enabled;
    v.drugsId = d.id;
    v.retailPrice = Number(d.retailPrice);
    v.purchasePrice = Number(d.purchasePrice);
    return v;
}

function drugDetails(body, checkEnabled) {
    const d = drugById(need(body.id, '药品ID不能为空'));
    if (!d) fail('药品不存在：' + body.id);
    if (checkEnabled && !d.enabled) fail('药品未启用：' + d.drugName);
    return ok(drugVo(d));
}

function dictPage(body) {
    need(body.type, '字典类型不能为空');
    const all = data.dictValues.filter((v) => v.type === body.type
        && (body.value === null || body.value === undefined || body.value === '' || v.value === String(body.value)));
    const current = body.current > 0 ? body.current : 1;
    const size = body.size === -1 ? -1 : (body.size > 0 ? body.size : 10);
    const records = size === -1 ? all : all.slice((current - 1) * size, current * size);
    return ok({
        records, total: all.length, current, size,
        pages: size === -1 ? 1 : Math.ceil(all.length / size)
    });
}

function pharmacySearch(body) {
    const ids = need(body.ids, '药品ID不能为空');
    const list = [];
    ids.forEach((id) => {
        const d = drugById(id);
        const rows = state.pharmacyStock.filter((s) => s.drugsId === String(id) && (!body.warehouse || s.warehouse === String(body.warehouse)));
        if (!d || rows.length === 0) return;  // 该药房没有此药
        const v = drugVo(d);
        delete v.id;
        v.warehouse = body.warehouse;
        v.actualInventory = rows.reduce((n, s) => n + s.actualInventory, 0);
        list.push(v);
    });
    return ok(list);
}

function selfDrugs(ids) {
    need(ids, '药品ID不能为空');
    // 自备药：只回药品信息，不查库存
    return ok(ids.map(drugById).filter(Boolean).map(drugVo));
}

// 作废的出库单不再算作处方出库
const liveMove = (m) => m.kind === 'drug' && state.drugOuts[m.outboundId].status !== '3';

function prescriptionOut(body) {
    const no = need(body.id, '处方号不能为空');
    const moves = state.stockMoves.filter((m) => liveMove(m) && m.prescriptionNo === String(no) && m.quantity < 0);
    if (moves.length === 0) fail('未找到处方出库单：' + no);
    return ok({
        id: moves[0].outboundId, prescriptionNo: no, outboundWarehouse: moves[0].warehouse,
        status: state.drugOuts[moves[0].outboundId].status,
        drugList: moves.map((m) => ({drugsId: m.itemId, batchNumber: m.batchNumber, actualInventory: m.quantity}))
    });
}

// 处方出库：先核对药房库存，再按批次先进先出扣减，出库单状态为待发药
function drugOutSave(body) {
    const no = need(body.prescriptionNo, '处方号不能为空');
    const warehouse = String(need(body.warehouse, '药房不能为空'));
    const drugs = need(body.drugs, '出库药品不能为空');
    Object.keys(drugs).forEach((id) => {
        const have = state.pharmacyStock.filter((s) => s.drugsId === id && s.warehouse === warehouse)
            .reduce((n, s) => n + s.actualInventory, 0);
        if (!(Number(drugs[id]) > 0)) fail('出库数量必须大于0：' + id);
        if (have < Number(drugs[id])) fail('药品库存不足：' + (drugById(id) || {drugName: id}).drugName + '，库存' + have + '，需出库' + drugs[id]);
    });
    const id = nextNo('YPCK');
    state.drugOuts[id] = {id, prescriptionNo: no, warehouse, status: '1'};
    Object.keys(drugs).forEach((drugId) => {
        let rest = Number(drugs[drugId]);
        state.pharmacyStock.filter((s) => s.drugsId === drugId && s.warehouse === warehouse && s.actualInventory > 0)
            .forEach((s) => {
                if (rest === 0) return;
                const take = Math.min(rest, s.actualInventory);
                s.actualInventory -= take;
                rest -= take;
                state.stockMoves.push({kind: 'drug', itemId: drugId, warehouse, batchNumber: s.batchNumber,
                    shelfNumber: s.shelfNumber, quantity: -take, prescriptionNo: no, outboundId: id});
            });
    });
    return ok(id);
}

// 出库单状态：2 发药确认；3 作废（待发药的库存放回）；4 退药（已发药的库存放回）。不带出库单ID时按处方号找待发药的出库单
function drugOutStatus(body) {
    const status = need(body.status, '状态不能为空');
    const out = body.id ? state.drugOuts[body.id]
        : Object.values(state.drugOuts).find((o) => o.prescriptionNo === String(need(body.prescriptionNo, '出库单ID或处方号不能为空')) && o.status === '1');
    if (!out) fail('未找到药房出库单：' + (body.id || body.prescriptionNo));
    const names = {'1': '待发药', '2': '已发药', '3': '已作废', '4': '已退药'};
    const from = {'2': ['1'], '3': ['1', '3', '4'], '4': ['2']}[status] || fail('出库单状态错误：' + status);
    if (!from.includes(out.status)) fail('药房出库单' + out.id + names[out.status] + '，不能改为' + names[status]);
    if ((status === '3' && out.status === '1') || status === '4') {
        state.stockMoves.filter((m) => m.kind === 'drug' && m.outboundId === out.id && m.quantity < 0).forEach((m) => {
            state.pharmacyStock.find((s) => s.drugsId === m.itemId && s.warehouse === m.warehouse && s.batchNumber === m.batchNumber)
                .actualInventory -= m.quantity;
            state.stockMoves.push(Object.assign({}, m, {quantity: -m.quantity}));
        });
    }
    out.status = status;
    return ok(out.id);
}

function numberSearch(body) {
    need(body.drugsId, '药品ID不能为空');
    const outbound = body.isPlus !== 'on';
    const byBatch = {};
    state.stockMoves.filter((m) => liveMove(m) && m.itemId === String(body.drugsId)
        && (!body.warehouse || m.warehouse === String(body.warehouse))
        && (!body.prescriptionNo || m.prescriptionNo === body.prescriptionNo)
        && (outbound ? m.quantity < 0 : m.quantity > 0))
        .forEach((m) => {
            const b = byBatch[m.batchNumber] || (byBatch[m.batchNumber] = {
                drugsId: m.itemId, warehouse: m.warehouse, batchNumber: m.batchNumber,
                shelfNumber: m.shelfNumber, prescriptionNo: m.prescriptionNo, actualInventory: 0
            });
            b.actualInventory += m.quantity;
        });
    return ok(Object.values(byBatch));
}

function paramByName(query, headers) {
    const name = need(query.get('name'), '参数名不能为空');
    const tenant = headers['tenantid'];
    const p = data.params.find((x) => x.name === name && (tenant === undefined || String(x.tenantId) === String(tenant)));
    if (!p) fail('系统参数不存在：' + name);
    return ok({name: p.name, value: p.value});
}

function materialSelect(query) {
    const id = need(query.get('inventoryId'), '出库单ID不能为空');
    const out = state.materialOuts[id];
    if (!out) fail('物资出库单不存在：' + id);
    return ok(out.lines);
}

function materialOutSave(body) {
    const warehouse = String(need(body.outboundWarehouse, '出库库房不能为空'));
    const lines = body.prescripList || [];
    if (lines.length === 0) fail('出库明细不能为空');
    // 每条明细须能认出物资及数量；先全部核对库存，再扣减
    const wants = lines.map((l) => {
        const key = l.drugsId || l.materialId || l.internalCode;
        const m = key === undefined || key === null ? null : materialById(key);
        if (!m) fail('出库明细缺少物资信息或物资不存在：' + JSON.stringify(l));
        const qty = Number(l.quantity !== undefined ? l.quantity : (l.actualInventory !== undefined ? l.actualInventory : 1));
        if (!(qty > 0)) fail('出库数量必须大于0：' + m.drugsName);
        return {m, qty};
    });
    const totals = {};
    wants.forEach((w) => totals[w.m.id] = (totals[w.m.id] || 0) + w.qty);
    Object.keys(totals).forEach((id) => {
        const have = state.materialStock.filter((s) => s.materialId === id && s.warehouse === warehouse)
            .reduce((n, s) => n + s.actualInventory, 0);
        if (have < totals[id]) fail('物资库存不足：' + materialById(id).drugsName + '，库存' + have + '，需出库' + totals[id]);
    });
    const id = nextNo('WZCK');
    const outLines = [];
    wants.forEach((w) => {
        let rest = w.qty;
        state.materialStock.filter((s) => s.materialId === w.m.id && s.warehouse === warehouse && s.actualInventory > 0)
            .forEach((s) => {  // 先进先出
                if (rest === 0) return;
                const take = Math.min(rest, s.actualInventory);
                s.actualInventory -= take;
                rest -= take;
                state.stockMoves.push({kind: 'material', itemId: w.m.id, warehouse, batchNumber: s.batchNumber,
                    shelfNumber: s.shelfNumber, quantity: -take, outboundId: id});
                outLines.push({id: w.m.id, internalCode: w.m.internalCode, drugsName: w.m.drugsName,
                    specifications: w.m.specifications, manufacturer: w.m.manufacturer, unit: w.m.unit,
                    batchNumber: s.batchNumber, shelfNumber: s.shelfNumber, actualInventory: -take});
            });
    });
    const out = {id, outboundWarehouse: warehouse, departmentId: body.departmentId, outboundTime: body.outboundTime,
        outboundMethod: body.outboundMethod, outpatientNo: body.outpatientNo, lines: outLines};
    state.materialOuts[id] = out;
    return ok({id, outboundWarehouse: warehouse, departmentId: body.departmentId, outboundTime: body.outboundTime,
        outboundMethod: body.outboundMethod, outpatientNo: body.outpatientNo,
        totalQuantity: wants.reduce((n, w) => n + w.qty, 0)});
}

function treatmentItems(ids) {
    need(ids, '项目ID不能为空');
    return ok(ids.map((id) => data.treatmentItems.find((t) => t.id === Number(id))).filter(Boolean).map((t) => {
        const v = clone(t);
        delete v.charges;
        v.sysTreatmentChargeVoList = t.charges.map((c) => Object.assign(clone(c), {itemPrice: Number(c.itemPrice)}));
        v.totalPrice = yuan(t.charges.reduce((n, c) => n + toCents(c.itemPrice) * c.quantity, 0));
        const dept = t.executeDeptId ? deptById(t.executeDeptId) : null;
        v.executeDeptName = dept ? dept.departmentName : null;
        v.executeDeptPosition = dept ? dept.position : null;
        return v;
    }));
}

// ---------- SDK服务 ----------
function microPay(body) {
    const orderNo = need(body.orderNo, '商户订单号不能为空');
    need(body.authCode, '付款码不能为空');
    if (!(body.amount > 0)) fail('支付金额必须大于0');
    const old = state.bankOrders[orderNo];
    if (old && old.settleStatus !== '0') return ok(old);
    const order = {orderNo, outUserId: body.outUserId, subject: body.subject, amount: body.amount, refunded: 0,
        settleStatus: '0', bankOrderid: null, payTime: null};
    if (state.pay) {
        order.settleStatus = '1';
        order.bankOrderid = nextNo('ICBC');
        order.payTime = now();
    }
    state.bankOrders[orderNo] = order;
    return Object.assign(ok(order), {msg: state.pay ? '支付成功' : '未支付'});
}

function bankRefund(body) {
    const orderNo = need(body.oriOrderNo, '原商户订单号不能为空');
    if (!(body.refundFee > 0)) fail('退款金额必须大于0');
    const order = state.bankOrders[orderNo];
    if (!order || order.settleStatus === '0') fail('原订单不存在或未支付：' + orderNo);
    if (body.payDays !== undefined && body.payDays !== null && body.payDays < 0) fail('已超过可退款期限');
    if (body.refundFee > order.amount - order.refunded) fail('退款金额超过可退金额：可退' + (order.amount - order.refunded) + '分');
    if (!state.pay) return Object.assign(ok({oriOrderNo: orderNo, refundFee: body.refundFee, settleStatus: order.settleStatus}), {msg: '未退款'});
    order.refunded += body.refundFee;
    order.settleStatus = '2';
    return Object.assign(ok({oriOrderNo: orderNo, refundFee: body.refundFee, refundedTotal: order.refunded,
        refundOrderid: nextNo('ICBCR'), bankOrderid: order.bankOrderid, settleStatus: '2'}), {msg: '退款成功'});
}

// 微信支付：与工行同一计费开关；开关关闭时订单停在"未支付"、退款停在"未退款"，之后开关打开再查单即视为用户已付款、退款已到账
function wechatPay(body) {
    const orderNo = need(body.orderNo, '商户订单号不能为空');
    if (!(body.amount > 0)) fail('支付金额必须大于0');
    if (!state.wechatOrders[orderNo]) {
        state.wechatOrders[orderNo] = {orderNo, outUserId: body.outUserId, subject: body.subject, amount: body.amount,
            refunded: 0, settleStatus: '0', bankOrderid: null, payTime: null};
    }
    return wechatQuery(body);
}

function wechatQuery(body) {
    const order = state.wechatOrders[need(body.orderNo, '商户订单号不能为空')];
    if (!order) fail('微信订单不存在：' + body.orderNo);
    if (order.settleStatus === '0' && state.pay) {
        order.settleStatus = '1';
        order.bankOrderid = nextNo('WX');
        order.payTime = now();
    }
    if (order.pendingRefund > 0 && state.pay) {  // 已受理未到账的退款，开关打开后到账
        order.refunded += order.pendingRefund;
        order.pendingRefund = 0;
        order.settleStatus = '2';
    }
    return Object.assign(ok(order), {msg: {'0': '未支付', '1': '已支付', '2': '已退款'}[order.settleStatus]});
}

function wechatRefund(body) {
    const orderNo = need(body.oriOrderNo, '原商户订单号不能为空');
    if (!(body.refundFee > 0)) fail('退款金额必须大于0');
    const order = state.wechatOrders[orderNo];
    if (!order || order.settleStatus === '0') fail('原订单不存在或未支付：' + orderNo);
    const refundable = order.amount - order.refunded - (order.pendingRefund || 0);
    if (body.refundFee > refundable) fail('退款金额超过可退金额：可退' + refundable + '分');
    if (!state.pay) {
        // 微信退款先受理、后到账：开关关闭时记下待到账金额，之后开关打开再查单即到账
        order.pendingRefund = (order.pendingRefund || 0) + body.refundFee;
        return Object.assign(ok({oriOrderNo: orderNo, refundFee: body.refundFee, settleStatus: order.settleStatus}), {msg: '未退款'});
    }
    order.refunded += body.refundFee;
    order.settleStatus = '2';
    return Object.assign(ok({oriOrderNo: orderNo, refundFee: body.refundFee, refundedTotal: order.refunded,
        refundOrderid: nextNo('WXR'), bankOrderid: order.bankOrderid, settleStatus: '2'}), {msg: '退款成功'});
}

function printerReceipt(body) {
    const no = need(body.id, '处方号不能为空');
    const items = state.stockMoves.filter((m) => liveMove(m) && m.prescriptionNo === String(no) && m.quantity < 0).map((m) => {
        const d = drugById(m.itemId) || {};
        return d.drugName + ' ' + (d.specifications || '') + ' ×' + (-m.quantity);
    });
    const receipt = {receiptNo: nextNo('XP'), printer: data.printer.name, prescriptionNo: no, printTime: now(),
        lines: [data.printer.hospital + ' 电子小票', '处方号：' + no].concat(items, ['打印时间：' + now()])};
    state.receipts.push(receipt);
    return ok(receipt);
}

function generateRecord(list) {
    if (!Array.isArray(list) || list.length === 0) fail('病历内容不能为空');
    list.forEach((c) => need(c.url, '内容地址不能为空'));
    const images = list.filter((c) => c.type === 'image');
    const names = images.map((c) => c.url.split('/').pop());
    return ok({
        chiefComplaint: '', presentMedicalHistory: '', medicalHistory: '', allergyHistoryText: '', physicalExam: '',
        auxiliaryInspection: images.length ? '附件影像' + images.length + '份：' + names.join('、') : '',
        attachmentAddressList: list.map((c) => c.url)
    });
}

function cdss(body) {
    const emr = need(body.emr, '病历信息不能为空');
    const rec = emr['门诊记录'] || {};
    const text = ['主诉', '现病史', '既往史', '体格检查', '辅助检查'].map((k) => rec[k] || '').join(' ');
    const found = data.cdssRules.map((r) => {
        // 前面带否定词（无、未、不、否认）的不算
        const hit = r.keywords.filter((k) => new RegExp('(?<!无|未|不|否认)' + k).test(text));
        return {诊断名称: r.diagnosis, ICD编码: r.icd, 匹配依据: hit, 置信度: Number((hit.length / r.keywords.length).toFixed(2))};
    }).filter((r) => r.匹配依据.length > 0).sort((a, b) => b.置信度 - a.置信度);
    const patient = emr['患者信息'] || {};
    return ok({就诊ID: patient['就诊ID'], 患者ID: patient['患者ID'], 触发: emr.trigger, 疑似诊断: found});
}

// 微信缴费通知：核对卡号与消息里的订单号后记下
function wechatPush(body) {
    const cardNo = need(body.cardNo, '就诊卡号不能为空');
    const msg = JSON.parse(need(body.jsonString, '消息内容不能为空'));
    const push = {id: nextNo('WX'), type: need(body.type, '消息类型不能为空'), cardNo,
        orderNo: need(msg.orderNo, '订单号不能为空'), message: msg, pushTime: now()};
    state.wechatPushes.push(push);
    return ok({id: push.id, orderNo: push.orderNo});
}

// 合理用药：TAG 1 审查（同一药品开了两次即不通过），TAG 2 提交（按处方号记下，回合理用药编码）
function rationalDrugUse(body) {
    const advices = need(body.advices, '医嘱不能为空');
    if (body.TAG === '1') {
        const list = advices.map((a, i) => {
            const dup = advices.findIndex((x) => x.DRUG_LO_ID === a.DRUG_LO_ID) !== i;
            return {ORDER_NO: a.ORDER_NO, DRUG_LO_ID: a.DRUG_LO_ID, CHECK_INFO_LIST: dup
                ? [{SEVERITY: '禁止', CHECK_TYPE: '重复用药', WARNING_INFO: a.DRUG_LO_NAME + '重复开具'}] : null};
        });
        return {flag: true, msg: '审查完成', data: {list}};
    }
    if (body.TAG !== '2') return {flag: false, msg: '请求类型错误：' + body.TAG, data: null};
    const presId = need((body.patient || {}).PATIENT_PRES_ID, '处方号不能为空');
    const old = state.rationalSubmits[presId];
    const rec = {code: old ? old.code : nextNo('HL'), presId, times: old ? old.times + 1 : 1,
        drugs: advices.map((a) => a.DRUG_LO_ID), submitTime: now()};
    state.rationalSubmits[presId] = rec;
    return {flag: true, msg: '提交成功', data: rec.code};
}

const onlineOrder = (b) => state.onlineOrders.find((o) => o.mainId === String(need(b.mainId, '主单ID不能为空')))
    || fail('互联网医院主单不存在：' + b.mainId);

function onlinePresStatus(body) {
    const o = onlineOrder(body);
    o.status = need(body.status, '状态不能为空');
    o.prescriptionNo = body.prescriptionNo;
    return ok({mainId: o.mainId, prescriptionNo: o.prescriptionNo, status: o.status});
}

// ---------- 医保平台 ----------
function person(no) {
    const p = data.insured.find((x) => x.psn_no === no || x.certno === no);
    return p || null;
}

function age(brdy) {
    const b = new Date(brdy), n = new Date();
    return n.getFullYear() - b.getFullYear() - ((n.getMonth() < b.getMonth() || (n.getMonth() === b.getMonth() && n.getDate() < b.getDate())) ? 1 : 0);
}

function insuOf(p, insutype) {
    const i = p.insuinfo.find((x) => x.insutype === insutype);
    if (!i) hsFail(p.psn_name + '无险种' + insutype + '的参保信息');
    if (i.psn_insu_stas !== '1') hsFail(p.psn_name + '险种' + insutype + '不在正常参保状态');
    return i;
}

// 按明细算结算金额：审批标志为 2 的明细全自费，其余按险种统筹比例由基金支付，剩余部分先走个人账户再现金
function figures(p, insutype, medType, acctUsed, amounts) {
    const rule = data.fundRules[insutype] || hsFail('未配置险种' + insutype + '的统筹规则');
    const ratio = (rule.ratioByMedType && rule.ratioByMedType[medType]) || rule.ratio;
    const medfee = amounts.medfee;
    const inscp = amounts.inscp;
    const fund = Math.round(inscp * ratio);
    const rest = medfee - fund;
    const balance = state.balances[p.psn_no + '|' + insutype] || 0;
    const acct = acctUsed === '0' ? 0 : Math.min(balance, rest);
    return {medfee, fulamt: amounts.fulamt, overlmt: amounts.overlmt || 0, preself: amounts.preself || 0, inscp, fund, acct,
        cash: rest - acct, balance, ratio, fundPayType: rule.fund_pay_type};
}

function detailAmounts(details, amountKey, flagKey) {
    if (!Array.isArray(details) || details.length === 0) hsFail('费用明细不能为空');
    let medfee = 0, fulamt = 0;
    details.forEach((d) => {
        const c = toCents(need(d[amountKey], '明细项目费用总额不能为空'));
        medfee += c;
        if (d[flagKey] === '2') fulamt += c;
    });
    return {medfee, fulamt, inscp: medfee - fulamt};
}

function setlinfo(p, i, f, extra) {
    return Object.assign({
        psn_no: p.psn_no, psn_name: p.psn_name, psn_cert_type: p.psn_cert_type, certno: p.certno, gend: p.gend, brdy: p.brdy,
        age: age(p.brdy), insutype: i.insutype, psn_type: i.psn_type, insuplc_admdvs: i.insuplc_admdvs,
        medfee_sumamt: yuan(f.medfee), fulamt_ownpay_amt: yuan(f.fulamt), overlmt_selfpay: yuan(f.overlmt),
        preselfpay_amt: yuan(f.preself), inscp_scp_amt: yuan(f.inscp), fund_pay_sumamt: yuan(f.fund),
        acct_pay: yuan(f.acct), psn_cash_pay: yuan(f.cash), psn_part_amt: yuan(f.acct + f.cash),
        balc: yuan(f.balance - f.acct)
    }, extra);
}

const setldetail = (f) => [{fund_pay_type: f.fundPayType, inscp_scp_amt: yuan(f.inscp), fund_payamt: yuan(f.fund),
    setl_proc_info: '符合范围' + yuan(f.inscp) + '元×' + f.ratio + '=' + yuan(f.fund) + '元'}];

function negate(o) {
    const r = clone(o);
    Object.keys(r).forEach((k) => {
        if (typeof r[k] === 'number' && k !== 'age' && k !== 'balc') r[k] = -r[k];
    });
    return r;
}

function signin(body) {
    const opter = need(body.opter_no, '操作员编号不能为空');
    return hsOk({signinoutb: {sign_no: stamp().slice(0, 8) + pad(opter, 6) + pad(++seq, 6), sign_time: now()}});
}

function patientInfo(body) {
    const no = body.certno || body.mdtrt_cert_no;
    if (!no) hsFail('证件号码不能为空');
    const p = person(no);
    if (!p) hsFail('未查询到参保信息：' + no);
    return hsOk({
        baseinfo: {psn_no: p.psn_no, psn_name: p.psn_name, psn_cert_type: p.psn_cert_type, certno: p.certno,
            gend: p.gend, brdy: p.brdy, age: age(p.brdy)},
        insuinfo: p.insuinfo.map((i) => Object.assign(clone(i), {balc: yuan(state.balances[p.psn_no + '|' + i.insutype] || 0).toFixed(2)}))
    });
}

function chronic(body) {
    const p = person(need(body.psn_no, '人员编号不能为空'));
    if (!p) hsFail('未查询到参保人：' + body.psn_no);
    return hsOk([{psn_no: p.psn_no, feedetail: clone(p.chronic)}]);
}

function registration(body) {
    const reg = body.registrationRequest || hsFail('挂号信息不能为空');
    const p = person(reg.psn_no || reg.certno);
    if (!p) hsFail('未查询到参保人：' + (reg.psn_no || reg.certno));
    const i = insuOf(p, body.insutype || reg.insutype || p.insuinfo[0].insutype);
    return {reg, p, i};
}

function admUpload(body) {
    const {reg, p, i} = registration(body);
    const mdtrtId = nextNo('MD');
    state.visits[mdtrtId] = {mdtrt_id: mdtrtId, psn_no: p.psn_no, insutype: i.insutype, ipt_otp_no: reg.ipt_otp_no,
        begntime: reg.begntime, med_type: (body.mdtrtinfo || {}).med_type, diseinfo: body.diseinfo || []};
    return ok({psn_no: p.psn_no, mdtrt_id: mdtrtId});
}

function preparePayment(body) {
    const {reg, p, i} = registration(body);
    const medType = (body.mdtrtinfo || {}).med_type || '11';
    const details = body.uploadInfoDetailRequest;
    const f = figures(p, i.insutype, medType, body.acct_used_flag, detailAmounts(details, 'det_item_fee_sumamt', 'hosp_appr_flag'));
    const mdtrtId = nextNo('MD');
    const info = setlinfo(p, i, f, {mdtrt_id: mdtrtId, med_type: medType, mdtrt_cert_type: reg.mdtrt_cert_type});
    state.visits[mdtrtId] = {mdtrt_id: mdtrtId, psn_no: p.psn_no, insutype: i.insutype, ipt_otp_no: reg.ipt_otp_no, med_type: medType};
    state.preSettles[mdtrtId] = {mdtrt_id: mdtrtId, chrg_bchno: details[0].chrg_bchno, psn_no: p.psn_no, medfee: f.medfee,
        settled: false, setlinfo: info};
    return ok({setlinfo: info, setldetail: setldetail(f)});
}

function cancelPrepare(body) {
    const pre = state.preSettles[body.mdtrt_id]
        || Object.values(state.preSettles).find((x) => body.chrg_bchno && x.chrg_bchno === body.chrg_bchno);
    if (!pre) hsFail('未找到预结算记录：' + (body.mdtrt_id || body.chrg_bchno));
    if (pre.settled) hsFail('已结算，不能撤销预结算：' + pre.mdtrt_id);
    delete state.preSettles[pre.mdtrt_id];
    return ok({setlinfo: pre.setlinfo, setldetail: []});
}

function settle(p, i, f, medType, mdtrtId, chrgBchno, extra) {
    const setlId = nextNo('ST');
    const info = setlinfo(p, i, f, Object.assign({setl_id: setlId, setl_time: now(), mdtrt_id: mdtrtId, med_type: medType}, extra));
    state.balances[p.psn_no + '|' + i.insutype] = f.balance - f.acct;
    state.settles[setlId] = {setl_id: setlId, mdtrt_id: mdtrtId, chrg_bchno: chrgBchno, psn_no: p.psn_no,
        insutype: i.insutype, acct: f.acct, refunded: false, setlinfo: info, setldetail: setldetail(f)};
    return state.settles[setlId];
}

function outpatientSettlement(body) {
    const mdtrtId = need(body.mdtrt_id, '就诊ID不能为空');
    const p = person(need(body.psn_no, '人员编号不能为空'));
    if (!p) hsFail('未查询到参保人：' + body.psn_no);
    const i = insuOf(p, need(body.insutype, '险种类型不能为空'));
    const amounts = {medfee: toCents(need(body.medfee_sumamt, '医疗费总额不能为空')), fulamt: toCents(body.fulamt_ownpay_amt),
        overlmt: toCents(body.overlmt_selfpay), preself: toCents(body.preselfpay_amt), inscp: toCents(body.inscp_scp_amt)};
    if (amounts.fulamt + amounts.overlmt + amounts.preself + amounts.inscp !== amounts.medfee) {
        hsFail('结算金额不平：医疗费总额' + yuan(amounts.medfee) + '元与各分项之和不符');
    }
    const pre = state.preSettles[mdtrtId];
    if (pre && pre.settled) hsFail('该就诊已结算：' + mdtrtId);
    if (pre && pre.medfee !== amounts.medfee) hsFail('结算金额与预结算不一致');
    const f = figures(p, i.insutype, body.med_type, body.acct_used_flag, amounts);
    const s = settle(p, i, f, body.med_type, mdtrtId, body.chrg_bchno, {mdtrt_cert_type: body.mdtrt_cert_type});
    if (pre) pre.settled = true;
    return ok({setlinfo: s.setlinfo, setldetail: s.setldetail});
}

function hsRefund(body) {
    const s = state.settles[need(body.setl_id, '结算ID不能为空')];
    if (!s) hsFail('未找到结算记录：' + body.setl_id);
    if (body.psn_no && body.psn_no !== s.psn_no) hsFail('人员编号与结算记录不符');
    if (s.refunded) hsFail('该结算已撤销：' + s.setl_id);
    s.refunded = true;
    state.balances[s.psn_no + '|' + s.insutype] += s.acct;
    const info = Object.assign(negate(s.setlinfo), {setl_id: nextNo('ST'), setl_time: now(), orig_setl_id: s.setl_id,
        balc: yuan(state.balances[s.psn_no + '|' + s.insutype])});
    s.refundSetlinfo = info;
    return ok({setlinfo: info, setldetail: s.setldetail.map(negate)});
}

function movePrepare(body) {
    const payOrderNo = need(body.payOrderNo, '支付单号不能为空');
    if (state.moveOrders[payOrderNo]) hsFail('订单已存在：' + payOrderNo);
    const reg = body.registrationRequest || hsFail('挂号信息不能为空');
    const p = person(reg.psn_no || reg.certno);
    if (!p) hsFail('未查询到参保人：' + (reg.psn_no || reg.certno));
    const i = insuOf(p, reg.insutype || p.insuinfo[0].insutype);
    const medType = (body.mdtrtinfo || {}).medType || '11';
    const f = figures(p, i.insutype, medType, body.acctUsedFlag, detailAmounts(body.feedetailList, 'detItemFeeSumamt', 'hospApprFlag'));
    const mdtrtId = nextNo('MD');
    const order = {payOrderNo, mdtrtId, psnNo: p.psn_no, ordStas: '1', setlId: null};
    // 带了支付授权码即视为参保人已在移动端确认支付，当即结算；否则订单待支付
    if (body.payAuthNo) {
        const s = settle(p, i, f, medType, mdtrtId, body.chrgBchno, {mdtrt_cert_type: reg.mdtrt_cert_type});
        order.setlId = s.setl_id;
        order.ordStas = '6';
    }
    state.moveOrders[payOrderNo] = order;
    return ok({payOrderNo, mdtrtId, ordStas: order.ordStas, medfeeSumamt: yuan(f.medfee), fundPaySumamt: yuan(f.fund),
        acctPay: yuan(f.acct), psnCashPay: yuan(f.cash)});
}

const camel = (s) => ({setlId: s.setl_id, mdtrtId: s.mdtrt_id, psnNo: s.psn_no, insutype: s.insutype, setlTime: s.setl_time,
    medfeeSumamt: s.medfee_sumamt, fundPaySumamt: s.fund_pay_sumamt, acctPay: s.acct_pay, psnCashPay: s.psn_cash_pay});

function moveOrderInfo(body) {
    const o = state.moveOrders[need(body.payOrderNo, '支付单号不能为空')];
    if (!o) hsFail('订单不存在：' + body.payOrderNo);
    const s = o.setlId ? state.settles[o.setlId] : null;
    let ordStas = o.ordStas, ext = {};
    if (s && s.refunded) {
        ordStas = '7';
        ext = {setlinfo: camel(s.refundSetlinfo), SETLINFO: s.refundSetlinfo, setldetail: s.setldetail.map(negate)};
    } else if (s) {
        ext = {setlinfo: camel(s.setlinfo), SETLINFO: s.setlinfo, setldetail: s.setldetail};
    }
    return ok({payOrderNo: o.payOrderNo, ordStas, extData: JSON.stringify(ext)});
}

function selfUpload(body) {
    const list = body.feedetail;
    if (!Array.isArray(list) || list.length === 0) hsFail('费用明细不能为空');
    list.forEach((d) => {
        need(d.feedetl_sn, '费用明细流水号不能为空');
        need(d.chrg_bchno, '收费批次号不能为空');
    });
    state.uploads.push({type: '4201', body});
    return hsOk({upload_cnt: list.length, chrg_bchno: list[0].chrg_bchno, psn_name: list[0].psn_name});
}

function outTreatRecord(body) {
    const r = body.rgstinfo || hsFail('挂号信息不能为空');
    need(r.mdtrt_id, '就诊ID不能为空');
    need(r.psn_no, '人员编号不能为空');
    state.uploads.push({type: '4301', body});
    return hsOk({mdtrt_id: r.mdtrt_id, caseinfo_cnt: (body.caseinfo || []).length,
        diseinfo_cnt: (body.diseInfo || []).length, rxinfo_cnt: (body.rxInfo || []).length});
}

function uploadLog(body) {
    need(body.hsUploadId, '上传业务ID不能为空');
    need(body.hsUploadType, '上传交易类型不能为空');
    const log = Object.assign({id: state.uploadLogs.length + 1}, body);
    state.uploadLogs.push(log);
    return ok({id: log.id});
}

function setlListUpload(body) {
    const setlId = need(body.setl_id, '结算ID不能为空');
    need(body.psn_no, '人员编号不能为空');
    need(body.mdtrt_id, '就诊ID不能为空');
    const s = state.settles[setlId];
    if (s && (s.psn_no !== body.psn_no || s.mdtrt_id !== body.mdtrt_id)) hsFail('结算清单与结算记录不符：' + setlId);
    if (state.setlLists[setlId]) hsFail('结算清单已上传：' + setlId);
    const sn = nextNo('QD');
    state.setlLists[setlId] = {setl_list_sn: sn, setl_id: setlId, psn_no: body.psn_no, mdtrt_id: body.mdtrt_id, upload_time: now()};
    return hsOk({setl_list_id: sn});
}

function setlListQuery(body) {
    const l = state.setlLists[need(body.setl_id, '结算ID不能为空')];
    return hsOk({setlinfo: l ? clone(l) : {}});
}

// ---------- 处方流转平台（center.url = /hs/center） ----------
function rxUpload(body) {
    need(body.keys, '推送密钥不能为空');
    const d = body.data || fail('处方信息不能为空');
    const rxno = need(d.hospRxno, '院内处方编号不能为空');
    const m = d.mdtrtinfo || fail('就诊信息不能为空');
    const visit = state.visits[need(m.mdtrtId, '就诊ID不能为空')];
    if (!visit) fail('未找到医保就诊记录：' + m.mdtrtId);
    if (m.psnNo && m.psnNo !== visit.psn_no) fail('人员编号与就诊记录不符：' + m.psnNo);
    const drugs = d.rxdrugdetail;
    if (!Array.isArray(drugs) || drugs.length === 0) fail('处方药品明细不能为空');
    if (!Array.isArray(d.diseinfo) || d.diseinfo.length === 0) fail('诊断信息不能为空');
    const total = toCents(body.totalAmount);
    if (drugs.every((x) => x.drugSumamt !== undefined && x.drugSumamt !== null)) {
        const sum = drugs.reduce((a, x) => a + toCents(x.drugSumamt), 0);
        if (sum !== total) fail('处方金额' + yuan(total) + '元与药品明细合计' + yuan(sum) + '元不符');
    }
    if (state.rxUploads[rxno]) fail('处方已上传：' + rxno);
    const rec = {hiRxno: nextNo('RX'), hospRxno: rxno, mdtrtId: m.mdtrtId, psnNo: visit.psn_no,
        totalAmount: yuan(total), drugCnt: drugs.length, uploadTime: now()};
    state.rxUploads[rxno] = rec;
    return Object.assign(ok({hiRxno: rec.hiRxno, hospRxno: rxno, rxStasCodg: '1'}), {msg: '处方上传成功'});
}

function rxUndo(body) {
    need(body.keys, '推送密钥不能为空');
    const rxno = need((body.data || {}).hospRxno, '院内处方编号不能为空');
    const rec = state.rxUploads[rxno];
    if (!rec) fail('处方未上传或已撤销：' + rxno);
    delete state.rxUploads[rxno];  // 撤销后可重新上传
    return ok({hiRxno: rec.hiRxno, hospRxno: rxno, rxStasCodg: '2', undoTime: now()});
}

// ---------- 代煎平台（dh.push.prescription = /sdk/tisane/push） ----------
// 应答为字符串化的 JSON（调用方去掉反斜杠与首尾引号后读取 dhy_error_code），失败时 dhy_error_code 非 0
function tisanePush(body) {
    const answer = (code, msg, extra) => JSON.stringify(JSON.stringify(Object.assign({dhy_error_code: code, dhy_error_msg: msg}, extra)));
    let t;
    try {
        t = JSON.parse(body.jsondhy || '');
    } catch (e) {
        return answer('1', '缺少处方数据 jsondhy');
    }
    const p = (t.prescription || [])[0];
    if (!p) return answer('1', '处方不能为空');
    if (!p.hospitalkey) return answer('2', '医院密钥不能为空');
    if (!p.pspnum) return answer('1', '处方号不能为空');
    if (!p.dtbaddress || !p.dtbphone) return answer('1', '收货地址和电话不能为空');
    const drugs = (t.drug || []).filter((d) => d.pspnum === p.pspnum);
    if (drugs.length === 0) return answer('1', '处方药品不能为空：' + p.pspnum);
    if (state.tisanePushes[p.pspnum]) return answer('3', '处方已推送：' + p.pspnum);
    const weight = drugs.reduce((n, d) => n + Number(d.drugweight || 0), 0);
    state.tisanePushes[p.pspnum] = {pspnum: p.pspnum, dose: p.dose, drugCnt: drugs.length, totalWeight: weight, pushTime: now()};
    return answer('0', '推送成功', {pspnum: p.pspnum, drugcount: drugs.length, totalweight: weight});
}

// ---------- 路由表 ----------
const routes = {
    'POST /sys/doctor/byId': (b) => doctorVo(b, false),
    'POST /sys/doctor/new/byId': (b) => doctorVo(b, true),
    'POST /sys/dept/byId': (b) => {
        const d = deptById(need(b.id, '科室ID不能为空'));
        return d ? ok(clone(d)) : fail('科室不存在：' + b.id);
    },
    'POST /sys/dict/value/page': dictPage,
    'POST /sys/drug/searchByIds': (b) => ok(need(b, '药品ID不能为空').map(drugById).filter(Boolean).map(drugVo)),
    'POST /sys/drug/pharmacy/outSearchByIds': pharmacySearch,
    'POST /sys/drug/drugIds': selfDrugs,
    'POST /sys/drug/details': (b) => drugDetails(b, false),
    'POST /sys/drug/new/details': (b) => drugDetails(b, true),
    'POST /sys/drug/internalCodes': (b) => ok(data.drugs.filter((d) => need(b, '内部编码不能为空').includes(d.internalCode)).map(drugVo)),
    'POST /sys/drug/pharmacy/out/byPrescription': prescriptionOut,
    'POST /sys/drug/pharmacy/numberSearch': numberSearch,
    'POST /sys/drug/pharmacy/out/save': drugOutSave,
    'POST /sys/drug/pharmacy/out/updateStatus': drugOutStatus,
    'GET /sys/param/byName': (b, q, h) => paramByName(q, h),
    'GET /sys/material/inventory/select': (b, q) => materialSelect(q),
    'POST /sys/material/inventory/out/save': materialOutSave,
    'POST /sys/treatment/item/withChargeItems': treatmentItems,

    'POST /sdk/__control/pay': (b) => {
        state.pay = !!(b && b.pay);
        return ok({pay: state.pay});
    },
    'POST /sdk/icbc/microPay': microPay,
    'POST /sdk/icbc/refund': bankRefund,
    'POST /sdk/wechat/pay': wechatPay,
    'POST /sdk/wechat/query': wechatQuery,
    'POST /sdk/wechat/refund': wechatRefund,
    'POST /sdk/printer/receipt': printerReceipt,
    'POST /sdk/medicalRecord/generate': generateRecord,
    'POST /sdk/cdss/diagnosePortrait': cdss,
    'POST /sdk/wechat/push': wechatPush,
    'POST /sdk/tisane/push': tisanePush,
    'POST /sdk/rationalDrugUse': rationalDrugUse,
    'POST /sdk/onlinePres': (b) => ok(clone(onlineOrder(b))),
    'POST /sdk/onlinePres/status': onlinePresStatus,

    'POST /hs/signin': signin,
    'POST /hs/patient/info': patientInfo,
    'POST /hs/medical/chronic': chronic,
    'POST /hs/adm/upload': admUpload,
    'POST /hs/preparePayment': preparePayment,
    'POST /hs/preparePayment/cancel': cancelPrepare,
    'POST /hs/outpatient/settlement': outpatientSettlement,
    'POST /hs/refund': hsRefund,
    'POST /hs/move/preparePayment': movePrepare,
    'POST /hs/move/orderInfo': moveOrderInfo,
    'POST /hs/selfPatient/detail/upload': selfUpload,
    'POST /hs/outTreatRecord': outTreatRecord,
    'POST /hs/uploadLog/save': uploadLog,
    'POST /hs/settlement/upload': setlListUpload,
    'POST /hs/settlement/upload/query': setlListQuery,
    'POST /hs/center/receiverPr/prData': rxUpload,
    'POST /hs/center/push/rxUndo': rxUndo
};

const server = http.createServer((req, res) => {
    const url = new URL(req.url, 'http://127.0.0.1');
    const handler = routes[req.method + ' ' + url.pathname];
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
        let status = 200, out;
        if (!handler) {
            status = 404;
            out = {code: '404', msg: '替身没有此路径：' + req.method + ' ' + url.pathname, data: null};
        } else {
            try {
                const raw = Buffer.concat(chunks).toString('utf8');
                const form = String(req.headers['content-type'] || '').startsWith('application/x-www-form-urlencoded');
                out = handler(!raw ? {} : (form ? Object.fromEntries(new URLSearchParams(raw)) : JSON.parse(raw)), url.searchParams, req.headers);
            } catch (e) {
                // 业务失败按服务约定仍回 HTTP 200，code 为 500
                out = {code: '500', msg: e.message, data: e instanceof Fail && e.data !== undefined ? e.data : null};
                if (!(e instanceof Fail)) console.error(e);
            }
        }
        console.log(now(), req.method, url.pathname, '->', typeof out === 'string' ? out : out.code + ' ' + (out.code === '200' ? '' : out.msg));
        res.writeHead(status, {'Content-Type': 'application/json;charset=UTF-8'});
        res.end(typeof out === 'string' ? out : JSON.stringify(out));
    });
});

const port = Number(process.env.STUBS_PORT || 18090);
server.listen(port, '127.0.0.1', () => console.log('外部服务替身已启动：http://127.0.0.1:' + port + ' （/sys /sdk /hs）'));
