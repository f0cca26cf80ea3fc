/*
 * Connects the native game layer to the Midas payment SDK through one lazily created instance. On
 * first access, init gets the release-or-test flag from native code on the GL thread. It then
 * posts __init to the UI thread, which sets the SDK environment, fills the shared game-currency
 * request from the login record and registers this object as delegate. Each launch method first
 * calls setParams to refresh the login fields and rebuild pf, then starts a payment. SDK callbacks
 * arrive at the callback methods here, which pass results to native code as command names with
 * string payloads.
 */
package com.tencent.Qfarm;

import android.util.Log;

import com.pay.api.APPayGameService;
import com.pay.api.APPayOpenService;
import com.pay.api.APPayResponseInfo;
import com.pay.api.IAPPayGameServiceCallBack;
import com.pay.api.IAPPayOpenServiceCallBack;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasGameRequest;
import com.tencent.midas.api.request.APMidasGoodsRequest;
import com.tencent.midas.api.request.APMidasMonthRequest;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;

public class MidasPay implements IAPPayGameServiceCallBack, IAPPayOpenServiceCallBack ,IAPMidasPayCallBack{

    /**
     * Single shared instance, built and initialised on the first getInstance call.
     */
    private static MidasPay _instance = null;
    private GL_Project _glProject = null;
    /**
     * The login fields below are overwritten by each setParams call and then copied into payment
     * requests; userKey keeps its previous value when the login record holds no token of the
     * wanted type.
     */
    private String userId = ""; // 用戶在渠道的id
    private String userKey = ""; // 验证登录的key
    private String sessionId = ""; //支付必要参数
    private String sessionType = ""; // kp_actoken wc_actoken
    private String zoneId = ""; // 游戏区ID
    private String saveValue = ""; // 游戏币
    private String pf = ""; // 平台参数
    private String pfKey = "";
    private String acctType = "";
    private String tokenUrl = ""; //道具购买认证 token 流水号
    /**
     * Zero until a launch sets it to the app icon; launchMidasNewPay and launchDirectPay keep any
     * value that is already nonzero.
     */
    private int resId = 0;
    private String appID = "";
    /**
     * Holds the last login flag as decimal text, sent as the message of onLoginExpiry when
     * setParams fails.
     */
    private String errorFlag = ""; //登录错误码

    private int platform = 0; //登录平台
    /**
     * Written on the GL thread in init before __init is posted, so __init and later setParams
     * calls see the environment; false until then.
     */
    private Boolean isTest = false;
    /**
     * Shared game-currency request: __init fills its login fields, and the two payGame methods
     * only change saveValue and resId on it.
     */
    private APMidasGameRequest request = new APMidasGameRequest(); // 游戏币模式的请求参数

    /**
     * The first call creates the instance and starts init; because init hands its work to other
     * threads, the SDK setup in __init finishes after this returns.
     */
    public static MidasPay getInstance() {
        if (_instance == null) {
            _instance = new MidasPay();
            _instance.init();
        }
        return _instance;
    }

    public void init(){

        /* 创建对象的时候，在gl线程取支付环境，之后在ui线程初始化米大师 */
        _glProject = GL_Project.getActivity();
        // getEnvIsRelease is native and runs on the GL thread; its result then crosses to the UI
        // thread, where the SDK is initialised.
        _glProject.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d("cocos2d-x", "payGameWithoutSaveNumber");
                isTest = !getEnvIsRelease();
                if (isTest) {
                    Log.d("cocos2d-x", " glthreadrun:init pay env is test");
                } else {
                    Log.d("cocos2d-x", " glthreadrun:init pay env is release");
                }
                /* 回UI 线程初始化米大师 */
                _glProject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        __init();
                    }
                });
            }
        });
    }

    public void __init() {
        /* 使用测试环境 */
        if (isTest) {
            APMidasPayAPI.setEnv("test");
            Log.d("cocos2d-x", "init pay env is test");
        } else {
            APMidasPayAPI.setEnv("release");
            Log.d("cocos2d-x", "init pay env is release");
        }
        // Save number 1 goes into the pf suffix built by setParams; the returned login check is
        // not used here.
        setParams(1);
        // offerId为游戏在MIDAS平台的ID，不同业务模式有不同的offerId
        request.offerId = "YOUR_MIDAS_OFFER_ID";
        // openId 和 openKey 请仔细填写
        request.openId = userId;
        request.openKey = userKey;
        request.sessionId = sessionId;
        request.sessionType = sessionType;
        request.zoneId = zoneId;
        request.pf = pf;
        request.pfKey = pfKey;
        request.acctType = acctType;
        request.reserv = "enableScanPay=1";
        Log.d("cocos2d-x", "init pay openId " + userId );
        Log.d("cocos2d-x", "init pay userKey " + (userKey == null || userKey.isEmpty() ? "" : "***"));
        Log.d("cocos2d-x", "init pay sessionId " + sessionId);
        Log.d("cocos2d-x", "init pay sessionType " + sessionType);
        Log.d("cocos2d-x", "init pay zoneId " + zoneId );
        Log.d("cocos2d-x", "init pay pf " + "%s"+pf);
        Log.d("cocos2d-x", "init pay pfKey " + (pfKey == null || pfKey.isEmpty() ? "" : "***"));
        Log.d("cocos2d-x", "init pay acctType " + acctType);
        APMidasPayAPI.init(GL_Project.getActivity(), request);
        APMidasPayAPI.setLogEnable(true);
        
        // 初始化支付sdk 游戏币支付模式
        APPayGameService.SetDelegate(this);
        APPayOpenService.SetDelegate(this);
        Log.d("MidasPay inited","MidasPay inited");
    }


    /**
     * Reads the MSDK login record, refreshes the login fields and reports whether the login flag
     * counts as valid. QQ takes the first token of type 2 as userKey and WeChat the first of type
     * 3. For any other platform, sessionId, sessionType, zoneId and userKey keep their old values
     * and pf stays unextended.
     */
    private boolean setParams(int SaveNumber){
    	boolean isSuccess = true;
        LoginRet localRet = new LoginRet();
        WGPlatform.WGGetLoginRecord(localRet);
        userId = localRet.open_id;
        pf = localRet.pf;
        platform = localRet.platform;

        // Text after the last '-' of the raw pf; with no '-', lastIndexOf gives -1 and the whole
        // pf is taken. Example: pf "p-q-r" gives "r".
        String loginChannel = pf.substring(pf.lastIndexOf("-" ) + 1 );

        StringBuffer sb = new StringBuffer(pf);

        if(localRet.platform == WeGame.QQPLATID)
        {
            for (int i = 0; i < localRet.token.size(); i++) {
                TokenRet tRet = localRet.token.get(i);
                if(tRet.type == 2)
                {
                    userKey = tRet.value;
                    break;
                }
            }

            sessionId = "openid";
            sessionType = "kp_actoken";

            if(isTest)
            {
                zoneId = "4";
            }else{
                zoneId = "4";
            };

            // generate genuine pf
            sb.append("-").append(_glProject.getBaseInfo().qqAppId);
            sb.append("*").append("1");
            sb.append("*").append(userId);
            sb.append("*").append(SaveNumber);
            sb.append("*").append(loginChannel);
            sb.append("*").append(isTest ? 2 : 4);
            sb.append("*").append(0);

        }else if(localRet.platform == WeGame.WXPLATID){

            for (int i = 0; i < localRet.token.size(); i++) {
                TokenRet tRet = localRet.token.get(i);
                if(tRet.type == 3)
                {
                    userKey = tRet.value;
                    break;
                }
            }

            sessionId = "hy_gameid";
            sessionType = "wc_actoken";

            if(isTest)
            {
                zoneId = "3";
            }else{
                zoneId = "3";
            };

            // Same layout as the QQ branch, but with the WeChat app id and 1 for test or 3 for
            // release in the sixth field.
            sb.append("-").append(_glProject.getBaseInfo().wxAppId);
            sb.append("*").append("1");
            sb.append("*").append(userId);
            sb.append("*").append(SaveNumber);
            sb.append("*").append(loginChannel);
            sb.append("*").append(isTest ? 1 : 3);
            sb.append("*").append(0);
        }

        // Only the QQ and WeChat branches extend pf; for any other platform it stays the raw login
        // pf.
        pf =sb.toString();

        pfKey = localRet.pf_key;
        acctType = "common";

        errorFlag = "" + localRet.flag;

        // 判断登录态是否过期
        if (localRet.flag == 0 || localRet.flag == 2005 || localRet.flag == 3004) {
            isSuccess = true;
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }


    // 调用时直接叫用，因为是在游戏币模式下
    // 游戏币消费，有支付成功界面,o
    public void payGameWithSaveNumber(String saveNum,int SaveNumber,boolean bool)
    {
        // A null saveNum throws here, before any login check.
        Log.d("payGameWithSaveNumber",saveNum.toString());
    	if(!setParams(SaveNumber))
        {
            dispatchCmd("onLoginExpiry",errorFlag);
        }else{

            // Only saveValue and resId change on the shared request; its login fields stay as
            // __init wrote them.
            request.saveValue = saveNum;
            // 游戏图标
            request.resId = R.drawable.icon; // 暂时定位游戏 icon
            APPayGameService.SetDelegate(this);
            // This object is passed as the IAPMidasPayCallBack of the launch, so MidasPayCallBack
            // and MidasPayNeedLogin are its callback methods.
            APMidasPayAPI.launchPay(GL_Project.getActivity(), this.request, this);
        }
    }

    // 主动购买游戏币
    public void payGameWithoutSaveNumber(int SaveNumber)
    {
        Log.d("payGameWithoutSaveNumber","payGameWithoutSaveNumber");
    	if(!setParams(SaveNumber))
        {
           dispatchCmd("onLoginExpiry",errorFlag);
        } else {
            // saveValue is not set, so the request carries whatever an earlier
            // payGameWithSaveNumber left in it.
            request.resId = R.drawable.icon;
            APPayGameService.SetDelegate(this);
            APMidasPayAPI.launchPay(GL_Project.getActivity(), this.request, this);
        }
    }

    // ？ 购买RMB道具，用引导购买
    public void  LaunchSaveGoodsView(String url  ,int SaveNumber,int payItem){
    	Log.d("LaunchSaveGoodsViewA","LaunchSaveGoodsViewA");
    	// Goes through APPayGameService with the freshly refreshed fields passed one by one, so
    	// the shared request is not used; url is the item purchase token URL.
    	if(!setParams(SaveNumber)){
           dispatchCmd("onLoginExpiry",errorFlag);
        } else {
            resId = R.drawable.icon;
            Log.d("LaunchSaveGoodsView","userID is " + userId.toString() );
            Log.d("LaunchSaveGoodsView","userKey is " + (userKey.isEmpty() ? "" : "***") );
            Log.d("LaunchSaveGoodsView","sessionId is " + sessionId.toString() );
            Log.d("LaunchSaveGoodsView","sessionType is " +sessionType.toString() );
            Log.d("LaunchSaveGoodsView","zoneId is " + zoneId.toString() );
            Log.d("LaunchSaveGoodsView","pf is " + pf.toString()  );
            Log.d("LaunchSaveGoodsView","pfKey is " + (pfKey.isEmpty() ? "" : "***") );
            Log.d("LaunchSaveGoodsView","tokenUrl is " + url.toString() );
            APPayGameService.SetDelegate(this);
            APPayGameService.LaunchSaveGoodsView(userId, userKey, sessionId, sessionType, zoneId, pf, pfKey, url, resId);
        }
    }

    // 回调函数
    public void PayGameNeedLogin() {
    	
        // Login expiry reported by the SDK is sent with an empty message, unlike the setParams
        // path, which sends errorFlag.
        Log.d("PayGameNeedLogin","PayGameNeedLogin");
        dispatchCmd("onLoginExpiry","");
        

    }

    public void PayGameServiceCallBack(APPayResponseInfo responseinfo) {
        Log.d("PayGameServiceCallBack", responseinfo.toString());
        // On resultCode 0 it sends the nine listed fields joined by '|'; otherwise it sends only
        // the result code as text, so -1 becomes "-1".
        if (responseinfo.resultCode == 0) {
            // realSaveNum | payChannel | payState | provideState | resultMsg | extendInfo | payReserve1 | payReserve2 | payReserve3
            String sGoodNum = responseinfo.realSaveNum + "|" + responseinfo.payChannel + "|" + responseinfo.payState + "|"
        + responseinfo.provideState + "|" + responseinfo.resultMsg + "|" + responseinfo.extendInfo +"|" + responseinfo.payReserve1+ "|" +responseinfo.payReserve2+ "|" +responseinfo.payReserve3;
            Log.d("PayGameServiceCallBack inner onDistributeGoodsFinish",sGoodNum);
            dispatchCmd("onDistributeGoodsFinish",sGoodNum);
        } else {
            Log.d("PayGameServiceCallBack inner onDistributeGoodsFailue",responseinfo.toString());
            String sGoodNum = "" + responseinfo.resultCode;
            dispatchCmd("onDistributeGoodsFailue",sGoodNum);
        }
    }

    public void PayOpenServiceCallBack(APPayResponseInfo responseinfo) {
        Log.d("PayOpenServiceCallBack",responseinfo.toString());
        // Same pattern as PayGameServiceCallBack, but the success message has four fields and the
        // open-service command names are used.
        if (responseinfo.resultCode == 0) {
            // realSaveNum | payChannel | payState | provideState
            String sGoodNum = responseinfo.realSaveNum + "|" + responseinfo.payChannel + "|" + responseinfo.payState + "|"
        + responseinfo.provideState;
            dispatchCmd("onOpenServiceFinish",sGoodNum);
        } else {
            String sGoodNum = "" + responseinfo.resultCode;
            dispatchCmd("onOpenServiceFailue",sGoodNum);
        }

    }

    public void PayOpenServiceNeedLogin() {
    	dispatchCmd("onOpenLoginExpiry","");
    }


    public void MidasPayNeedLogin() {
        Log.d("MidasPayCallBack","NeedLogin");
        dispatchCmd("onLoginExpiry","");
    }

    public void MidasPayCallBack(APMidasResponse responseInfo) {
        Log.d("MidasPayCallBack","resultCode:" + responseInfo.resultCode);
        Log.d("MidasPayCallBack","resultMsg:" +  responseInfo.resultMsg);

        Log.d("MidasPayCallBack","realSaveNum:" + responseInfo.realSaveNum);
        Log.d("MidasPayCallBack","payChannel:" + responseInfo.payChannel);
        Log.d("MidasPayCallBack","payState:" + responseInfo.payState);
        Log.d("MidasPayCallBack","provideState:" + responseInfo.provideState);

        // The response fields go to native code as separate arguments rather than one joined
        // string.
        dispatchMidasNewPay(responseInfo.resultCode,responseInfo.resultInerCode,responseInfo.payChannel,responseInfo.payState,responseInfo.provideState,responseInfo.resultMsg,responseInfo.extendInfo);
    }
    
    // add midas interface
    public void launchMidasNewPay(int saveNumber, String offerID,  String acctType, String saveValue, int isCanChange, int serviceType, String serviceCode, String serviceName, String remark, String env){    
    	// A local month request, separate from the shared field; the acctType and saveValue
    	// parameters likewise hide the fields of those names. The launch goes ahead whatever
    	// setParams returns.
    	APMidasMonthRequest request = new APMidasMonthRequest();
    	if(!setParams(saveNumber)){
    	}    	
    	// 第一步：设置MidasPay的支付必要参数
    	request.offerId = offerID;
    	request.openId = userId;
    	request.openKey = userKey;
    	request.sessionId = sessionId;
    	request.sessionType = sessionType;
    	request.zoneId = zoneId;
        request.pf = pf;
        request.pfKey = pfKey;
        request.acctType = acctType;
        
        request.saveValue = saveValue;
        // Any positive isCanChange allows the amount to be changed; zero or negative does not.
        request.isCanChange = isCanChange > 0;
        
        // Set to the icon on first use; a value left by an earlier launch is kept.
        if(resId == 0){
            resId = R.drawable.icon;
        }
        request.resId = resId;              //ICON信息，每个应用自己的icon名称
        
        // 设置子业务类型以及相应的业务侧透传参数
        request.serviceCode = serviceCode; //子业务类型
        request.serviceName = serviceName; //子业务别名
        request.remark = remark;   //业务侧透传信息

        request.serviceType = serviceType; //业务类型
        request.reserv = "midas_friendspay=1";
        // An empty env means release, so "" gives "release" and "test" stays "test". setEnv is
        // global, so the payGame methods, which set no environment, later run in this one.
        String payEnv = env.isEmpty() ? "release" : env;
        APMidasPayAPI.setEnv(payEnv);
        APMidasPayAPI.launchPay(GL_Project.getActivity(), request, this);
    }
    
    // add midas interface
    public void launchDirectPay(int saveNumber, String offerID, int mallType, int tokenType, String prodcutId, String goodsTokenUrl, String saveValue, int isCanChange, String unit, int isShowNum, String env){    

    	// Goods purchase by token: same login setup as launchMidasNewPay, plus mall type, token
    	// type, product id and token URL.
    	APMidasGoodsRequest request = new APMidasGoodsRequest();
    	if(!setParams(saveNumber)){
    	}    	
    	// 第一步：设置MidasPay的支付必要参数
    	request.offerId = offerID;
    	request.openId = userId;
    	request.openKey = userKey;
    	request.sessionId = sessionId;
    	request.sessionType = sessionType;
    	request.zoneId = zoneId;
        request.pf = pf;
        request.pfKey = pfKey;
        
        request.mallType = mallType;
        request.tokenType = tokenType;
        request.prodcutId = prodcutId;
        request.goodsTokenUrl = goodsTokenUrl;
        
        request.saveValue = saveValue;
        request.isCanChange = isCanChange > 0;
        
        if(resId == 0){
            resId = R.drawable.icon;
        }
        request.resId = resId;              //ICON信息，每个应用自己的icon名称
        
        // 设置相关展示信息
        request.extendInfo.unit =  unit;//支付项目展示信息
        // Any positive isShowNum has the payment side show the quantity.
        request.extendInfo.isShowNum = isShowNum > 0; // 是否需要支付侧展示购买数量

        String payEnv = env.isEmpty() ? "release" : env;
        request.reserv = "enableScanPay=1";
        APMidasPayAPI.setEnv(payEnv);
        APMidasPayAPI.launchPay(GL_Project.getActivity(), request, this);
    }
    
    // 是否为正式环境
    private static native boolean getEnvIsRelease();
    
    // 回调给游戏层
    private static native void dispatchCmd(String nativefun,String nativemsg);

    /**
     * Native; receives the response fields in the order MidasPayCallBack passes them.
     */
    private static native void dispatchMidasNewPay(int resultCode, int resultInerCode, int payChannel, int payState, int provideState, String resultMsg, String extendInfo);
}
