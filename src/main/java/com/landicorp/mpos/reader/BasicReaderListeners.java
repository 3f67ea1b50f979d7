/*
 * Defines the callback types through which card-reader operations report their results. Most
 * listeners extend OnErrorListener, so each declares only its success callback, sometimes with a
 * progress callback, and inherits the failure path. OpenDeviceListener, CloseDeviceListener,
 * SendListener and PrintSlipListener instead declare their own failure method, have none, or fold
 * the outcome into a result enum. Success data arrives as byte arrays, Strings or model objects,
 * so listeners that look alike, such as the PIN or M1 card ones, differ in what they deliver. The
 * nested enums are value sets these callbacks pass, except WaitCardType, which no callback takes.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosCapability;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosKeyBoardData;
import com.landicorp.mpos.reader.model.MPosQpbocReadFlowResult;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MposTrackData;
import com.landicorp.mpos.reader.model.UserData;

/**
 * Serves only as a container: members of an interface are implicitly public and static, so callers
 * name these types as BasicReaderListeners.X and need not implement the outer interface to use
 * them.
 */
public interface BasicReaderListeners {
    /**
     * 打开设备监听器
     */
    public interface OpenDeviceListener {
        /** 打开设备成功 */
        void openSucc();

        /**
         * 打开设备失败
         */
        void openFail();
    }

    /**
     * 关闭设备监听器
     */
    public interface CloseDeviceListener {
        /** 关闭成功 */
        void closeSucc();
    }

    /**
     * 磁条卡，IC卡，RF卡类型
     */
    enum CardType {

        /** 磁条卡 */
        MAGNETIC_CARD,

        /** IC卡 */
        IC_CARD,

        /** RF卡 */
        RF_CARD;

    }

    /**
     * 等待的卡片类型
     */
    enum WaitCardType {
        /**
         * Unlike CardType, which onWaitingCardSucc receives and which holds only single card
         * kinds, some of these values have names that join several kinds; no callback in this
         * interface takes this enum.
         */
        MAGNETIC_CARD,
        IC_CARD,
        MAGNETIC_IC_CARD,
        RF_CARD,
        MAGNETIC_IC_CARD_RFCARD
    }

    /**
     * 等待卡片接入监听器
     */
    public interface WaitingCardListener extends OnErrorListener {

        /**
         * 等卡成功
         *
         * @param arg0 磁条卡,IC卡,RF卡
         */
        void onWaitingCardSucc(CardType arg0);

        /**
         * @param message 当前过程
         */
        void onProgressMsg(String message);
    }

    /**
     * 取消交易监听器
     */
    public interface CancelTradeListener extends OnErrorListener {
        /** 取消交易成功 */
        void onCancelTradeSucc();
    }

    /**
     * 等待卡片拔出监听器
     */
    public interface WaitingCardUnplugListener extends OnErrorListener {
        /**
         * 等待卡片拔出
         */
        void onWaitingCardUnplugSucc();
    }

    /**
     * 开机获取电量监听器
     */
    public interface GetDeviceElectricityListener extends OnErrorListener {
        /**
         * 获取电量
         *
         * @param electricity DeviceElectricity(电量)
         */
        void onGetDeviceElectricitySucc(DeviceElectricity electricity);
    }

    /**
     * 设备电量
     */
    enum DeviceElectricity {

        /**
         * 电池损坏
         */
        BAD_BATTERY,

        /**
         * 电量等级为零， 需要充电
         */
        NEED_CHARGE,

        /**
         * 低电量
         */
        LOW_BATTERY,

        /**
         * 正常电量
         */
        NORMAL_BATTERY,

        /**
         * 电量高
         */
        HIGH_BATTERY,

        /**
         * 充满电
         */
        FULL_BATTERY
    }

    /**
     * 获取磁条卡数据监听器
     */
    public interface GetTrackDataListener extends OnErrorListener {
        /**
         * 获取磁条卡数据
         *
         * @param mtd 磁条卡数据
         */

        public void onGetTrackDataSucc(MposTrackData mtd);
    }

    /**
     * 开始EMV交易监听器
     */
    public interface StartEmvTradeListener extends OnErrorListener {
        /**
         * 开始EMV交易
         *
         * @param mstst 应用选择结果
         */
        void onStartEmvTradeSucc(MPosSelectApplicationResult mstst);
    }

    /**
     * 选择应用监听器
     */
    public interface FinalSelectListener extends OnErrorListener {
        /**
         * 选择应用
         *
         * @param mposSelectApplicationResult 选择应用结果
         */
        void onFinalSelectSucc(MPosSelectApplicationResult mposSelectApplicationResult);
    }

    /**
     * EMV继续交易监听器
     */
    public interface EMVContinueTradeListener extends OnErrorListener {
        /**
         * EMV继续交易
         *
         * @param mstsp EMV继续交易结果
         */
        void onEMVContinueTradeSucc(MPosEMVContinueTradeResult mstsp);
    }

    /**
     * EMV交易处理监听器
     */
    public interface EMVProcessListener extends OnErrorListener {
        /**
         * EMV交易处理
         *
         * @param mstpr EMV交易处理结果
         */
        void onEMVProcessSucc(MPosEMVProcessResult mstpr);
    }

    /**
     * EMV交易处理完成监听器
     */
    public interface EMVCompleteListener extends OnErrorListener {
        /**
         * EMV交易处理完成
         *
         * @param eot IC处理结果
         */
        void onEMVCompleteSucc(MPosEMVCompleteResult eot);
    }

    /**
     * EMV停止监听器
     */
    public interface EMVStopListener extends OnErrorListener {
        /** EMV停止成功 */
        void onEMVStopSucc();
    }

    /**
     * 获取状态监听器
     */
    public interface GetPrintStateListener extends OnErrorListener {
        /**
         * 获取状态成功
         *
         * @param printState 打印机状态
         */
        void onGetPrintStateSucc(PrintState printState);
    }

    /**
     * 打印状态码
     */
    enum PrintState {

        /**
         * 打印机空闲
         */
        PRINT_NORMAL,

        /**
         * 打印机缺纸
         */
        OUT_OF_PAPER,

        /**
         * 打印机繁忙
         */
        PRINT_BUSY,

        /**
         * 打印机未响应
         */
        NOT_RESPONSE,

        /**
         * 打印机内部错误
         */
        PRINT_ERROR,

        /**
         * 电池电量不足
         */
        LOW_BATTERY,

        /**
         * 电池没电
         */
        NO_BATTERY
    }

    /**
     * 打印监听器
     */
    public interface PrintListener extends OnErrorListener {
        /** 打印成功 */
        void onPrintSucc();
    }

    /**
     * 关闭背光灯监听器
     */
    public interface BackLightOffListener extends OnErrorListener {
        /** 关闭背光灯成功 */
        void onBackLightOffSucc();
    }

    /**
     * 打开背光灯监听器
     */
    public interface BackLightOnListener extends OnErrorListener {
        /** 打开背光灯成功 */
        void onBackLightOnSucc();
    }

    /**
     * 设置背光亮度监听器
     */
    public interface SetBackLightLevelListener extends OnErrorListener {
        /** 设置背光亮度成功 */
        void onSetBackLightLevelSucc();
    }

    /**
     * 复位设备监听器
     */
    public interface ResetDeviceListener extends OnErrorListener {
        /** 复位设备成功 */
        void onResetDeviceSucc();
    }

    /**
     * 升级固件监听器
     */
    public interface UpdateFirmwareListener extends OnErrorListener {

        /**
         * 设备固件升级更新下载进度
         *
         * @param arg0 当前进度
         * @param arg1 最大进度
         */
        void onDownloadProgress(int arg0, int arg1);

        /**
         * 设备固件升级，下载完成
         */
        void onDownloadComplete();
    }

    /**
     * 清屏监听器
     */
    public interface ClearScreenListener extends OnErrorListener {
        /**
         * Has no parameters: being called is the whole success signal, while failures come through
         * the members inherited from OnErrorListener.
         */
        void onClearScreenSucc();
    }

    /**
     * 获取随机码监听器
     */
    public interface GetRandomCodeListener extends OnErrorListener {
        /**
         * 获取随机码
         *
         * @param randomCode 随机码
         */
        void onGetRandomCodeSucc(String randomCode);
    }

    /**
     * 装载主密钥监听器
     */
    public interface LoadMasterKeyListener extends OnErrorListener {
        /** 装载主密钥成功 */
        void onLoadMasterKeySucc();
    }

    /**
     * 主密钥分散（更新主密钥）监听器
     */
    public interface UpdateMasterKeyListener extends OnErrorListener {
        /** 主密钥分散成功 */
        void onUpdateMasterKeySucc();
    }

    /**
     * 装载磁道密钥监听器
     */
    public interface LoadTrackKeyListener extends OnErrorListener {
        /** 装载磁道密钥成功 */
        void onLoadTrackKeySucc();
    }

    /**
     * 装载PIN密钥监听器
     */
    public interface LoadPinKeyListener extends OnErrorListener {
        /** 装载PIN密钥成功 */
        void onLoadPinKeySucc();
    }

    /**
     * 装载MAC密钥监听器
     */
    public interface LoadMacKeyListener extends OnErrorListener {
        /** 装载MAC密钥成功 */
        void onLoadMacKeySucc();
    }

    /**
     * 装载X509证书监听器
     */
    public interface LoadX509CrtListener extends OnErrorListener {
        /** 装载X509证书成功 */
        void onLoadX509CrtSucc();
    }

    /**
     * 计算MAC监听器
     */
    public interface CalcMacListener extends OnErrorListener {
        /**
         * 计算MAC值
         *
         * @param mac 计算结果
         */
        void onCalcMacSucc(byte[] mac);
    }

    /**
     * 清空撤销交易监听器
     */
    public interface ClearReversalListener extends OnErrorListener {
        /**
         * Among the reversal listeners only ReadReversalListener carries data, as a raw byte
         * array; clearing and writing report success with no value.
         */
        void onClearReversalSucc();
    }

    /**
     * 保存撤销交易数据监听器
     */
    public interface WriteReversalListener extends OnErrorListener {
        /**
         * 保存撤销交易数据
         */
        void onWriteReversalSucc();
    }

    /**
     * 读取撤销交易监听器
     */
    public interface ReadReversalListener extends OnErrorListener {
        /**
         * 读取撤销交易数据
         *
         * @param reversal 撤销交易的数据
         */
        public void onReadReversalSucc(byte[] reversal);
    }

    /**
     * 清空IC参数监听器
     */
    public interface ClearAidsListener extends OnErrorListener {
        /** 清空成功 */
        void onClearAidsSucc();
    }

    /**
     * 添加终端参数监听器
     */
    public interface AddAidListener extends OnErrorListener {
        /** 添加终端参数成功 */
        void onAddAidSucc();
    }

    /**
     * 删除终端参数监听器
     */
    public interface DeleteAidListener extends OnErrorListener {
        /** 删除终端参数成功 */
        void onDeleteAidSucc();
    }

    /**
     * 配置DOL监听器
     */
    public interface ConfigDolListener extends OnErrorListener {
        /** 配置DOL成功 */
        void onConfigDolSucc();
    }

    /**
     * 获取CDOL1数据监听器
     */
    public interface GetDolDataListener extends OnErrorListener {
        /**
         * 获取CDOL1数据
         *
         * @param dolData CDOL1数据
         */
        public void onGetDolDataSucc(byte[] dolData);
    }

    /**
     * 设置出租车计价器返回数据监听器
     */
    public interface SetUserDataListener extends OnErrorListener {
        /**
         * Reports success without echoing back the data that was set.
         */
        void onSetUserDataSucc();
    }

    /**
     * 获取出租车计价器返回数据监听器
     */
    public interface GetTaximeterDataListener extends OnErrorListener {
        /**
         * Delivers a UserData model object, whereas GetUserDataListener further down delivers its
         * result as a plain String.
         */
        void onGetTaximeterDataSucc(UserData userData);
    }

    /**
     * 压缩返回数据
     */
    public interface PackAndEncDataListener extends OnErrorListener {
        /**
         * The callback lacks the Succ suffix but is still the success path, carrying the packed
         * result as bytes; failures go through OnErrorListener.
         */
        void onPackAndEncData(byte[] encBytes);
    }

    /**
     * Confirms completion only; no TLV content comes back.
     */
    public interface SetTLVListener extends OnErrorListener {
        void onSetTLVSucc();
    }

    /**
     * The M1 card listeners that follow differ in data form: this secure read returns bytes, while
     * ReadM1CardDataListener returns a String, so the two are not interchangeable.
     */
    public interface SecureReadM1CardDataListener extends OnErrorListener {
        void onSecureReadM1CardDataSucc(byte[] plain);
    }

    public interface SecureWriteM1CardDataListener extends OnErrorListener {
        void onSecureWriteM1CardDataSucc();
    }

    /**
     * Add, subtract and copy report success only; none of them returns the resulting card value.
     */
    public interface AddDataToM1CardListener extends OnErrorListener {
        void onAddDataToM1CardSucc();
    }

    public interface SubDataFromM1CardListener extends OnErrorListener {
        void onSubDataFromM1CardSucc();
    }

    public interface CopyDataFromM1CardListener extends OnErrorListener {
        void onCopyDataFromM1CardSucc();
    }

    public interface ActiveM1CardListener extends OnErrorListener {
        /**
         * All three results are Strings, so implementations can tell keyA, KeyB and serialNo apart
         * only by their position.
         */
        void onActiveM1CardSucc(String keyA, String KeyB, String serialNo);
    }

    /**
     * Success-only: a passed authentication is this call, anything else comes through the
     * inherited error path.
     */
    public interface AuthM1CardListener extends OnErrorListener {
        void onAuthM1CardSucc();
    }

    public interface PowerOffW1CardListener extends OnErrorListener {
        void onPowerOffW1CardSucc();
    }

    public interface ReadM1CardDataListener extends OnErrorListener {
        /**
         * Unlike the secure read, the data arrives as a String, and the write listener below
         * reports success with no value.
         */
        void onReadM1CardDataSucc(String readData);
    }

    public interface WriteM1CardDataListener extends OnErrorListener {
        void onWriteM1CardDataSucc();
    }

    /**
     * Whether a master key is present is delivered as a success result, so the absence of a key is
     * not reported as an error.
     */
    public interface QuerryKeyInfoListener extends OnErrorListener {
        /**
         * keyIdx is a boxed Byte, so unlike a primitive byte it may be null; the first argument is
         * one of the two QuerryMasterKeyResult values declared below.
         */
        void onQuerryKeyInfoSucc(QuerryMasterKeyResult ifMasterKeyExist, Byte keyIdx);
    }

    /**
     * 查询主钥标志结果
     */
    enum QuerryMasterKeyResult {
        /** 有主钥 */
        HAS_MATERKEY,
        /** 没有主钥 */
        NO_MASTERKEY,
    }

    /**
     * Pairs a success callback with a textual progress callback, like WaitingCardListener, rather
     * than the numeric current and maximum pair that UpdateFirmwareListener uses.
     */
    public interface AudioAdapterListener extends OnErrorListener {
        void onAduioAdapterSucc();

        /**
         * process is free text; nothing in this interface fixes how many times it is called before
         * success.
         */
        void onAudioAdapterProgress(String process);
    }

    /**
     * 下载主密钥监听器
     *
     *
     */
    public interface UpdateMasterKey extends OnErrorListener {
        /**
         * 下载主密钥
         *
         */
        void onUpdateMasterKey();
    }

    /**
     * IC卡上电监听器
     *
     *
     */
    public interface PowerUpICCardListener extends OnErrorListener {
        /**
         * IC卡上电成功
         *
         * @param result
         *            IC Answer to Reset
         */
        void onPowerUpICCardSucc(String result);
    }

    /**
     * IC卡下电监听器
     *
     *
     */
    public interface PowerDownICCardListener extends OnErrorListener {
        /** IC卡下电成功 */
        void onPowerDownICCardSucc();
    }

    /**
     * 发送APDU监听器
     *
     *
     */
    public interface SendAPDUListener extends OnErrorListener {
        /**
         * 发送APDU成功
         *
         * @param respond
         *            回复数据
         */
        void onSendAPDUSucc(byte[] respond);
    }

    /**
     * 交易启动选择结果
     */
    enum QpbocStartTrade {
        /** 脱机批准 */
        OFFLINE_APPROVE,
        /** 脱机拒绝 */
        OFFLINE_REFUSE,
        /** 转联机交易 */
        TURN_ONLINE,
        /** 转卡片交易 */
        TURN_PAYOFF,
        /** 失败 */
        FAILURE;
    }

    /**
     * 输入密码监听器
     */
    public interface YJ_InputPinListener extends OnErrorListener {
        /**
         * 输密成功
         *
         * @param pinBlock pin密文
         */
        void onInputPinSucc(byte[] pinBlock, byte[] ksn);
    }

    /**
     * 交易启动监听器
     */
    public interface QpbocStartListener extends OnErrorListener {
        /**
         * 交易启动结果
         *
         * @param qst         交易启动选择结果
         * @param amount      授权金额
         * @param otherAmount 其他金额
         * @param counrtyCode 国家码
         * @param transDate   交易日期
         */
        void onQpbocStartSucc(QpbocStartTrade qst, String amount, String otherAmount, String counrtyCode, String transDate);
    }

    /**
     * 输入密码监听器
     */
    public interface InputPinListener extends OnErrorListener {
        /**
         * 输密成功
         *
         * @param pinBlock pin密文
         */
        void onInputPinSucc(byte[] pinBlock);
    }


    /**
     * 获取卡号监听器
     */
    public interface GetPANListener extends OnErrorListener {
        /**
         * 成功获得主账号
         *
         * @param pan 主账号
         */
        public void onGetPANSucc(String pan);
    }

    /**
     * 获取卡号密文监听器
     */
    public interface GetPANCipherListener extends OnErrorListener {
        /**
         * 获得加密后的主账号
         *
         * @param panCipher 加密后的主账号
         */
        public void onGetPANCipherSucc(String panCipher);
    }

    /**
     * 获取磁条卡3磁道明文监听器
     */
    public interface GetTrackDataPlainListener extends OnErrorListener {
        /**
         * 成功获得3磁道明文
         *
         */
        public void onGetTrackDataPlainSucc(String track1, String track2, String track3);
    }

    /**
     * 获取磁条卡4磁道加密监听器
     */
    public interface GetTrackDataCipherListener extends OnErrorListener {
        /**
         * 成功获得1，2，3和4磁道密文
         *
         */
        public void onGetTrackDataCipherSucc(String track1, String track2, String track3, String track4);
    }

    /**
     * 根据传入的公钥模数和公钥指数，生成密钥对
     */
    public interface CreateKeyPairListtener extends OnErrorListener {
        /**
         * 生成密钥对
         *
         * @param randomCode
         */
        void onCreateKeyPairListtener(String randomCode);
    }

    /**
     * 根据传入的二维码公钥信息保存至pos
     */
    public interface LoadQrCodePublicKeyListener extends OnErrorListener {
        /**
         * 保存到pos
         *
         */
        void onLoadQrCodePublicKeySucc();
    }

    /**
     * 加密数据监听器
     */
    public interface EnctyprDataByMposListener extends OnErrorListener {
        /**
         * 成功加密数据
         *
         * @param encDataByMpos 加密后的数据
         */
        public void onEncryptDataByMposSucc(byte[] encDataByMpos);
    }

    /**
     * 获取二维码推荐排版监听器
     */
    public interface CreateQrCodeImageListener extends OnErrorListener {
        /**
         * 成功获得二维码图片
         *
         */
        public void onCreateQrCodeImageSucc();
    }

    /**
     * 设置公钥版本监听器
     */
    public interface SetPubKeyVersionListener extends OnErrorListener {
        /**
         * 设置公钥版本成功
         */
        public void onSetPubKeyVersionSucc();
    }

    /**
     * 添加终端参数的版本监听器
     */
    public interface SetAidVersionListener extends OnErrorListener {
        /**
         * 设置终端参数版本成功
         */
        public void onSetAidVersionSucc();
    }

    /**
     * 解密数据监听器
     */
    public interface DecryptDataByMposListener extends OnErrorListener {
        /**
         * 成功解密数据
         *
         * @param plainDataByMpos 解密后的数据
         */
        public void onDecryptDataByMposSucc(byte[] plainDataByMpos);
    }

    /**
     * The response arrives as a String, whereas SendAPDUListener hands its response over as a byte
     * array.
     */
    public interface SendCommandListnener extends OnErrorListener {
        /**
         * 指令发送成功
         *
         */
        public void onSendCommandSucc(String respond);
    }

    /**
     * Its success callback carries a byte array, while AddPubKeyListener below reports success
     * with no data.
     */
    public interface AddPubKeyCipherListener extends OnErrorListener {
        /**
         * 添加公钥密文成功
         */
        public void onAddPubKeyCipherSucc(byte[] data);
    }

    /**
     * 添加公钥监听器
     */
    public interface AddPubKeyListener extends OnErrorListener {
        /**
         * 添加公钥成功
         */
        public void onAddPubKeySucc();
    }

    /**
     * 获取离线流水数量
     */
    public interface GetOfflineFlowNumListener extends OnErrorListener {
        /**
         * 获得成功
         */
        public void onGetOfflineFlowNum(int flowNum);
    }

    /**
     * 读取离线流水
     */
    public interface ReadOfflineFlowListener extends OnErrorListener {
        /**
         * 读取成功
         */
        public void onReadOfflineFlowSucc(MPosQpbocReadFlowResult mposQpbocReadFlowResult);
    }

    /**
     * 删除离线流水
     */
    public interface DeleteOfflineFlowListener extends OnErrorListener {
        /**
         * 删除流水成功
         */
        public void onDeleteOfflineFlow();

    }

    /**
     * 删除所有离线流水
     */
    public interface DeleteAllOfflineFlowListener extends OnErrorListener {
        /**
         * 删除流水成功
         */
        public void onDeleteAllOfflineFlow();

    }

    /**
     * 设置终端信息
     */
    public interface SetTerminalInfoListener extends OnErrorListener {
        /**
         * 设置终端信息成功
         */
        public void onSetTerminalInfoSucc();
    }

    /**
     * 输密
     */
    public interface EncryptPinDataListener extends OnErrorListener {
        /**
         * 输密成功
         */
        public void onEncryptPinSucc(String encryptedPin);
    }

    /**
     * 读取键盘数据
     */
    public interface WaitForInputDataListener extends OnErrorListener {
        /**
         * 读取数据成功
         */
        public void onWaitForInputDataSucc(String data);
    }

    /**
     * 设置图片
     */
    public interface DisplayLinesListener extends OnErrorListener {
        /**
         * 设置成功
         */
        public void onDisplayLinesSucc();
    }

    /**
     * 清屏并且关灯
     */
    public interface ClearScreenAndBackLightOffListener extends OnErrorListener {
        /**
         * success
         */
        public void onClearScreenAndBackLightOffSucc();
    }

    /**
     * 签名
     */
    public interface GetSignatureDataListener extends OnErrorListener {
        /**
         * Signature data arrives as a String here; GetSignImageListener further down returns a
         * signature image as bytes instead.
         */
        void onGetSignatureData(String signatureData);
    }

    /**
     * 连接服务器
     */
    public interface TestCommunicationLinkListener extends OnErrorListener {
        /**
         * This and the dispatch listener below report success only, with no payload.
         */
        public void onTestCommunicationLinkSucc();
    }

    /**
     * 下发服务器响应数据
     */
    public interface DispatchServerAuthenDataListener extends OnErrorListener {
        public void onDispatchServerAuthenDataSucc();
    }

    /**
     * 获取产品数据
     */
    public interface GetUserDataListener extends OnErrorListener {
        /**
         * Returns a String, unlike GetTaximeterDataListener, which returns a UserData object.
         */
        public void onGetUserDataSucc(String userData);
    }

    /**
     * 获取加密请求密文数据
     */
    public interface AcquireTerminalAuthenDataListener extends OnErrorListener {
        /**
         * The request data arrives as raw bytes, as does the key-load request data in the next
         * listener.
         */
        public void onAcquireTerminalAuthenDataSucc(byte[] bytes);
    }

    public interface AcquireKeyLoadRequestDataListener extends OnErrorListener {
        /**
         * bytes is the raw request payload; no length or layout is checked at this interface.
         */
        public void onAcquireKeyLoadRequestDataSucc(byte[] bytes);
    }

    /**
     * Success-only confirmation, with failure inherited from OnErrorListener, like the session-key
     * listener after it.
     */
    public interface EnterFirmwareUpdateModeListener extends OnErrorListener {
        public void onEnterFirmwareUpdateModeSucc();
    }

    public interface LoadSessionKeyListener extends OnErrorListener {
        public void onLoadSessionKeySucc();
    }

    public interface CheckICCardOnListener extends OnErrorListener {
        /**
         * present carries the result of the check, so a false value still arrives through this
         * success callback; only errors use the OnErrorListener path.
         */
        public void onCheckICCardOnSucc(boolean present);
    }

    /**
     * Does not extend OnErrorListener: it declares its own failure callback, sendFail, which
     * receives an int status.
     */
    public interface SendListener {

        public void sendSucc();

        /**
         * Statues is a bare int; its values are not defined in this interface.
         */
        public void sendFail(int Statues);

    }

    public interface GetCipherDataListener extends OnErrorListener {

        /**
         * byte b[] is the C-style array syntax and means the same as byte[] b; the method lacks
         * the Succ suffix but is the success path.
         */
        public void onGetCipherData(byte b[]);
    }

    /**
     * The capability, keyboard and device-info listeners each deliver one model object from the
     * model package rather than raw bytes.
     */
    public interface GetDeviceCapabilityListener extends OnErrorListener {;
        void onGetDeviceCapabilitySucc(MPosCapability capability);
    }

    public interface GetDeviceKeyBoardListener extends OnErrorListener {
        void onGetDeviceKeyBoardSucc(MPosKeyBoardData msg);
    }

    public interface GetDeviceInfoListener extends OnErrorListener {
        /**
         * The fields of info are defined by MPosDeviceInfo, not by this listener.
         */
        void onGetDeviceInfoSucc(MPosDeviceInfo info);
    }

    public interface RequestRSAPinListener extends OnErrorListener {
        /**
         * Delivers the encrypted block together with a separate int offset, unlike
         * InputPinListener, whose callback carries the block alone.
         */
        void onRequestRSAPinSucc(byte[] pinBlock, int pinOffset);
    }

    public interface GetDateTimeListener extends OnErrorListener {
        /**
         * The date and time arrive as a String; no format is imposed by this interface.
         */
        void onGetDateTimeSucc(String dateTime);
    }

    public interface SetDateTimeListener extends OnErrorListener {
        /**
         * Setting reports success only, with no value echoed back.
         */
        void onSetDateTimeSucc();
    }

    /**
     * The beep and light listeners report completion only, each with a no-argument success
     * callback.
     */
    public interface BeepListener extends OnErrorListener {
        void onBeepSucc();
    }

    public interface LightOnListener extends OnErrorListener {
        void onLightOnSucc();
    }

    public interface LightOffListener extends OnErrorListener {
        void onLightOffSucc();
    }

    /**
     * Removes one public key, while ClearPubKeysListener below reports removal of all of them;
     * both are success-only.
     */
    public interface DeletePubKeyListener extends OnErrorListener {
        void onDeletePubKeySucc();
    }

    public interface ClearPubKeysListener extends OnErrorListener {
        void onClearPubKeysSucc();
    }

    /**
     * 获取签名图片
     */
    public interface GetSignImageListener extends OnErrorListener {
        /**
         * Delivers the image as raw bytes.
         */
        public void onGetSignImageSucc(byte[] signImage);
    }


    /**
     * 打印凭条结果
     */
    enum PrintResult {
        /**
         * Folds success and failure into one value because PrintSlipListener does not extend
         * OnErrorListener and has no other channel for problems.
         */
        SUCCESS,
        /**
         * Kept apart from FAIL so a paper shortage can be told from other print failures.
         */
        NO_PAPER,
        FAIL
    }

    /**
     * 打印凭条监听器
     */
    public interface PrintSlipListener {
        /**
         * The only callback, so implementations must inspect result: NO_PAPER and FAIL also arrive
         * here, not through an error listener.
         */
        void onPrintSlipComplete(PrintResult result);
    }

    /**
     * 密码加密监听器（密码块为字节数组）
     */
    public interface EncryptPinListener extends OnErrorListener {
        /**
         * Same signature as InputPinListener but a separate type, and unlike
         * EncryptPinDataListener it delivers the block as bytes rather than a String.
         */
        void onEncryptPinSucc(byte[] pinBlock);
    }
}
