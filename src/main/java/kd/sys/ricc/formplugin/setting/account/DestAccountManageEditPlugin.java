/*
 * Edit form for one destination connection record, adding to the parent DataCenterFormPlugin: it
 * hands the parent its field keys, masks a stored secret after binding, and guards the save, test
 * and getdatacenterlist operations. A save of a record marked default, while another default
 * exists, is cancelled and replaced by a confirm dialog. When the user answers, confirmCallBack
 * saves the record itself and then clears isdefault on the other defaults, so one default remains.
 * The test and getdatacenterlist operations are checked in beforeDoOperation and carried out in
 * afterDoOperation through ApiUtil.
 */
package kd.sys.ricc.formplugin.setting.account;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 租户设置编辑界面 目标环境连接设置
 */
public class DestAccountManageEditPlugin extends DataCenterFormPlugin {
	
	/**
	 * Boolean field key; at most one record should hold it after a confirmed replace.
	 */
	private static final String ISDEFAULT = "isdefault";
	/**
	 * Callback id passed to showConfirm; confirmCallBack matches it with contains rather than
	 * equals.
	 */
	private static final String REPLACE_CONFIRM = "replace_confirm";
	private static final String OP_TEST = "test";
	/**
	 * Operation key for listing data centers; unlike test, it needs only the environment URL.
	 */
	private static final String OP_GETDATACENTER = "getdatacenterlist";
	/**
	 * Secret field key; it is checked before a test and masked on display.
	 */
	private static final String APP_SECURET = "appsecuret";
	private static final Log logger = LogFactory.getLog(DestAccountManageEditPlugin.class);
	
	/**
	 * The "number" field is used both as the account id sent for a token and as the data-center id
	 * named in the validation tip.
	 */
	public static final String ACCOUNT_ID = "number";
    public static final String EVN_URL = "evnurl";
    /**
     * The getters below give the parent class the field keys used by this form.
     */
    @Override
    public String getAccountIdField(){
    	return ACCOUNT_ID;
    }
    @Override
    public String getAccountNameField(){
    	return "name";
    }
    @Override
    public String getEnvUrlField(){
    	return EVN_URL;
    }
    
    @Override
    public String getDataCenterField(){
    	return "datacenter";
    }
    

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the parent's binding, so the mask is applied to the bound values.
        setPwdFormat();
    }

    /**
     * 界面已保存过密码，则密码用*号方式显示
     */
    private void setPwdFormat() {
        // A null primary key means nothing has been loaded, so there is no stored secret to hide;
        // empty secrets are also left as they are.
        if (((BillModel) this.getModel()).getPKValue() != null) {
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            if (!ObjectUtils.isEmpty(getModel().getDataEntity().get(APP_SECURET))) {
                // Only the client-side display value changes; the model value is not touched here.
                proxy.setFieldProperty(APP_SECURET, "v", "******");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
    	Object object = args.getSource();
        if (object instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) object;
            String opKey = operate.getOperateKey();
            if ("save".equals(opKey)) {
            	boolean isdefault = this.getModel().getDataEntity().getBoolean(ISDEFAULT);
            	//如果设置了默认账号，则检查是否已经存在其它的默认账号，如果有就提示是否更换
            	//更换前若保存不成功需要回滚，所以此处不做业务操作，只要检查有没有默认账号。
            	if(isdefault) {
	            	String entityName = this.getModel().getDataEntityType().getName();
	            	Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
	            	boolean exist = false;
	            	// A zero key marks an unsaved record, so any existing default counts. For a
	            	// saved record, e.g. id 42 that is already the default, the id != 42 filter
	            	// finds no other default and the save goes ahead without a prompt.
	            	if(Long.parseLong(pkValue.toString()) == 0) {
	            		exist = QueryServiceHelper.exists(entityName, new QFilter[] { new QFilter(ISDEFAULT, "=", "1") });
	            	}else {
	            		exist = QueryServiceHelper.exists(entityName, new QFilter[] { new QFilter("id", "!=", Long.parseLong(pkValue.toString())), new QFilter(ISDEFAULT, "=", "1") });
	            	}
	            	// The save is cancelled here; if the user agrees, confirmCallBack repeats it
	            	// through OperationServiceHelper.
	            	if(exist) {
	            		// 打开提示框，让用户进行选择
                        this.getView().showConfirm(ResManager.loadKDString("已经存在默认的连接数据中心，是否进行替换？", "DestAccountManageEditPlugin_0", "sys-ricc-platform", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(REPLACE_CONFIRM, this));
                        // 中断操作，等待用户反馈
                        args.setCancel(true);
                        return;
	            	}
            	}
            }else if(OP_TEST.equals(opKey)) {
                // The three checks run in order, and the first blank field cancels the test with
                // its own tip.
                IDataModel model = this.getModel();
                if(StringUtils.isBlank(model.getValue(EVN_URL))) {
               	 this.getView().showTipNotification(ResManager.loadKDString("请先填写环境的连接地址。", "DestAccountManageEditPlugin_1", "sys-ricc-platform", new Object[0]));
               	 args.setCancel(true);
               	 return;
                }
                 
                if(StringUtils.isBlank(model.getValue(ACCOUNT_ID))) {
               	 this.getView().showTipNotification(ResManager.loadKDString("请先填写环境的数据中心id。", "DestAccountManageEditPlugin_2", "sys-ricc-platform", new Object[0]));
               	 args.setCancel(true);
               	 return;
                }
               
                if(StringUtils.isBlank(model.getValue(APP_SECURET))) {
               	 this.getView().showTipNotification(ResManager.loadKDString("请先填写连接密钥", "DestAccountManageEditPlugin_3", "sys-ricc-platform", new Object[0]));
               	 args.setCancel(true);
               	 return;
                }
            }
            // A separate if rather than else-if, but the keys differ, so at most one branch runs
            // per operation.
            if (StringUtils.equals(OP_GETDATACENTER, opKey)) {
            	IDataModel model = this.getModel();
            	if(StringUtils.isBlank(model.getValue(EVN_URL))) {
            		this.getView().showTipNotification(ResManager.loadKDString("请先填写环境的连接地址。", "DestAccountManageEditPlugin_1", "sys-ricc-platform", new Object[0]));
            		args.setCancel(true);
            	}
            }
        }
    }

    // 确认框确认回调
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
 	   // Only a Yes result continues; any other answer leaves the save cancelled and the edits
 	   // unsaved in the open form.
 	   if (callBackId.contains(REPLACE_CONFIRM) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
 		   DynamicObject dataEntity = this.getModel().getDataEntity();
           String entityName = dataEntity.getDataEntityType().getName();
           // Runs the full save operation, so its validations apply; success is judged by a
           // non-empty success key list, not by isSuccess.
           OperationResult result = OperationServiceHelper.executeOperate("save", entityName,new DynamicObject[] { dataEntity }, OperateOption.create());
           List<Object> successPkIds = result.getSuccessPkIds();
           if(successPkIds != null && !successPkIds.isEmpty()) {
        	   // The first saved key is the current record; every other default is cleared only
        	   // after that save succeeded.
        	   QFilter filter = new QFilter("id", "!=", Long.parseLong(successPkIds.get(0).toString()));
        	   filter.and(ISDEFAULT, "=", "1");
        	   // Loads only id and isdefault, which are the fields update writes back.
        	   DynamicObject[] accounts = BusinessDataServiceHelper.load(entityName, "id, isdefault", filter.toArray());
        	   for(DynamicObject account : accounts) {
        		   account.set(ISDEFAULT, "0");
        	   }
        	   SaveServiceHelper.update(accounts);
        	   
        	   // 结果展示
        	   getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DestAccountManageEditPlugin_4", "sys-ricc-platform", new Object[0]));
        	   getView().close();
           }else {
        	   // On failure the form stays open; the message, errors and validation info are
        	   // joined without separators.
        	   StringBuilder errorMessage = new StringBuilder();
               errorMessage.append(ResManager.loadKDString("保存失败。", "DestAccountManageEditPlugin_5", "sys-ricc-platform", new Object[0])).append(result.getMessage());
               // error details
               result.getAllErrorOrValidateInfo().forEach(errorMessage::append);
               // 结果展示
               getView().showErrorNotification(errorMessage.toString());
           }
 	   }
    }
    /**
     * 测试连接、查询数据中心列表
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    	super.afterDoOperation(afterDoOperationEventArgs);
    	String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(OP_TEST, operateKey)) {//测试连接
         	 IDataModel model = this.getModel();
         	 // String.valueOf turns a null into "null", but beforeDoOperation already rejects a
         	 // blank number.
         	 String accountId = String.valueOf(model.getValue(ACCOUNT_ID));
         	 String appsecuret = (String)model.getValue(APP_SECURET);
         	 String evnurl = (String)model.getValue(EVN_URL);
           	 try {
           		// The returned token is not used; the test passes as long as no RiccBizException
           		// is thrown. Other exceptions are not caught here.
           		ApiUtil.getAppToken(accountId, evnurl, appsecuret);
           	 }catch(RiccBizException e) {
           		 this.getView().showMessage(ResManager.loadKDString("连接失败，请检查连接信息是否正确。", "DestAccountManageEditPlugin_6", "sys-ricc-platform", new Object[0]), CommonUtil.getExceptionDetailInfo(e), MessageTypes.Default);
             	 logger.error(CommonUtil.getExceptionDetailInfo(e));
        		 return;
           	 }
           	 this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DestAccountManageEditPlugin_7", "sys-ricc-platform", new Object[0]));
        }
        if (StringUtils.equals(OP_GETDATACENTER, operateKey)) {//查询数据中心列表
        	try {
        		IDataModel model = this.getModel();
        		String evnurl = (String)model.getValue(EVN_URL);
        		// The returned string is shown as-is, as the "content" parameter of a modal
        		// dialog.
        		String dataCenterStr = ApiUtil.getDestDataCenterStr(evnurl);
                Map<String, Object> retData = new HashMap<>();
                
                retData.put("content", dataCenterStr);
                FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("ricc_show_content_dialog", ShowType.Modal, retData, ResManager.loadKDString("数据中心列表", "DestAccountManageEditPlugin_8", "sys-ricc-platform", new Object[0]), "");
                this.getView().showForm(formShowParameter);
        	}catch(RiccBizException e) {
        		// The exception is logged first, then shown to the user with its detail text.
        		logger.error(e);
           		this.getView().showMessage(ResManager.loadKDString("连接失败，请检查连接信息是否正确。", "DestAccountManageEditPlugin_6", "sys-ricc-platform", new Object[0]), CommonUtil.getExceptionDetailInfo(e), MessageTypes.Default);
        	}
        	
        }
        
    }

}
