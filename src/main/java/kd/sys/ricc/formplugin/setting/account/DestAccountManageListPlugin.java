/*
 * List plugin for ricc_destaccount records. It limits opening to administrators unless the list is
 * opened as an F7 lookup, runs the setdefault operation, and tests the connection of a selected
 * row. setdefault needs exactly one selected, non-default row. If another default exists, the
 * row's key goes to the page cache and a confirm dialog opens; confirmCallBack reads the key back,
 * saves the row as default and clears the other defaults. With no existing default, the row is
 * saved directly and the operation is not cancelled.
 */
package kd.sys.ricc.formplugin.setting.account;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 租户设置列表界面
 */
public class DestAccountManageListPlugin extends AbstractListPlugin {
	/**
	 * 租户编码
	 */
	public static final String ACCOUNT_ID = "number";
	public static final String EVN_URL = "evnurl";
	private static final String ISDEFAULT = "isdefault";
	private static final String OP_SETDEFAULT = "setdefault";
	private static final String REPLACE_CONFIRM = "replace_confirm";
	/**
	 * Display time passed to the tip notifications shown for setdefault.
	 */
	private static final int NOTIFI_TIME = 5000;
	private static final String OP_TEST = "test";
	private static final String APP_SECURET = "appsecuret";
	private static final Log logger = LogFactory.getLog(DestAccountManageListPlugin.class);
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// A missing openStyle is not equal to the F7 value, so the admin check still runs.
		String openStyle = (String)e.getFormShowParameter().getCustomParam("openStyle");
		if(!StringUtils.equals(openStyle, "openStyle_f7")) {
			PermissionUtil.preOpenFormIsAdmin(e);
		}	
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	   super.beforeDoOperation(args);
       Object object = args.getSource();
        if (object instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) object;
            String opKey = operate.getOperateKey();
            if (OP_SETDEFAULT.equals(opKey)) {//设为默认
               ListSelectedRowCollection selectedRows = this.getSelectedRows();
               // Exactly one row is required; both more than one and none cancel with a tip.
               if(selectedRows.size()>1) {
            	   this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据执行该操作。", "DestAccountManageListPlugin_0", "sys-ricc-platform", new Object[0]), NOTIFI_TIME);
            	   args.setCancel(true);
            	   return;
               }else if(selectedRows.isEmpty()) {
            	   this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据再执行该操作。", "DestAccountManageListPlugin_1", "sys-ricc-platform", new Object[0]), NOTIFI_TIME);
            	   args.setCancel(true);
            	   return;
               }
               Object pk = selectedRows.get(0).getPrimaryKeyValue();
               // The whole record is loaded, as it is saved in full later.
               DynamicObject dyo = BusinessDataServiceHelper.loadSingle(pk, "ricc_destaccount");
               boolean isdefault = dyo.getBoolean(ISDEFAULT);
               if(!isdefault) {
	            	// No id filter is needed here, because the selected record is already known
	            	// not to be default.
	            	boolean exist = QueryServiceHelper.exists("ricc_destaccount", new QFilter[] { new QFilter(ISDEFAULT, "=", "1") });
	            	if(exist) {
	            		// 打开提示框，让用户进行选择
                        this.getView().showConfirm(ResManager.loadKDString("已经存在默认的连接数据中心，是否进行替换？", "DestAccountManageListPlugin_2", "sys-ricc-platform", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(REPLACE_CONFIRM, this));
                        // 中断操作，等待用户反馈
                        getPageCache().put("selectedpk", String.valueOf(dyo.getPkValue()));
                        // Cancelled so the operation does not continue while the user decides.
                        args.setCancel(true);
                        return;
	            	}else {//不存在，直接保存
                    	// Setting a record as default also copies its number into the datacenter
                    	// field; confirmCallBack does the same.
                    	dyo.set(ISDEFAULT, "1");
                    	dyo.set("datacenter", dyo.get("number"));
                        OperationResult result = OperationServiceHelper.executeOperate("save", "ricc_destaccount",new DynamicObject[] { dyo }, OperateOption.create());
                     	// A failed direct save shows the errors and returns without cancelling the
                     	// operation.
                     	if(!result.isSuccess()) {
	 	                    StringBuilder errorMessage = new StringBuilder();
	 	                    errorMessage.append(ResManager.loadKDString("保存失败。", "DestAccountManageListPlugin_3", "sys-ricc-platform", new Object[0])).append(result.getMessage());
	 	                    // error details
	 	                    result.getAllErrorOrValidateInfo().forEach(errorMessage::append);
	 	                    // 结果展示
	 	                    getView().showErrorNotification(errorMessage.toString());
	 	                    return;
                        }
                    	// 结果展示
                    	getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "DestAccountManageListPlugin_4", "sys-ricc-platform", new Object[0]));
                    	// Refreshes the list so the new default is shown.
                    	this.getView().updateView();
	            	}
	             }else {
            	    this.getView().showTipNotification(ResManager.loadKDString("您选择的已经是默认数据了。", "DestAccountManageListPlugin_5", "sys-ricc-platform", new Object[0]), NOTIFI_TIME);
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
 	    // Any result other than Yes leaves every record unchanged.
 	    if (callBackId.contains(REPLACE_CONFIRM) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
 	    	Object pk = this.getPageCache().get("selectedpk");
            // The record is reloaded, so changes made since the prompt are taken into account.
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(pk, "ricc_destaccount");
	        dyo.set(ISDEFAULT, "1");
	        dyo.set("datacenter", dyo.get(ACCOUNT_ID));
	        OperationResult result = OperationServiceHelper.executeOperate("save", "ricc_destaccount",new DynamicObject[] { dyo }, OperateOption.create());
	
	        List<Object> successPkIds = result.getSuccessPkIds();
	        if(successPkIds != null && !successPkIds.isEmpty()) {
	     	   // Clears all other defaults after the save succeeds; example: saving record 7
	     	   // resets every other record whose isdefault is 1.
	     	   QFilter filter = new QFilter("id", "!=", Long.parseLong(successPkIds.get(0).toString()));
	     	   filter.and(ISDEFAULT, "=", "1");
	     	   DynamicObject[] accounts = BusinessDataServiceHelper.load("ricc_destaccount", "id, isdefault", filter.toArray());
	     	   for(DynamicObject account : accounts) {
	     		   account.set(ISDEFAULT, "0");
	     	   }
	     	   SaveServiceHelper.update(accounts);
	     	   // 结果展示
	     	   getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "DestAccountManageListPlugin_4", "sys-ricc-platform", new Object[0]));
	     	   // Refreshes the list to show the moved default.
	     	   getView().updateView();
	        }else {
	     	   StringBuilder errorMessage = new StringBuilder();
	            errorMessage.append(ResManager.loadKDString("保存失败。", "DestAccountManageListPlugin_3", "sys-ricc-platform", new Object[0])).append(result.getMessage());
	            // error details
	            result.getAllErrorOrValidateInfo().forEach(errorMessage::append);
	            // 结果展示
	            getView().showErrorNotification(errorMessage.toString());
	        }
 	   }
    } 
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    	super.afterDoOperation(afterDoOperationEventArgs);
    	String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(OP_TEST, operateKey)) {//测试连接
        	ListSelectedRowCollection listSelectedRows = getSelectedRows();
            // Unlike setdefault, an empty selection is not rejected here; only more than one row
            // is.
            if (listSelectedRows.size() > 1) {
            	 this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "DestAccountManageListPlugin_6", "sys-ricc-platform", new Object[0]));
                 return;
            }
            QFilter[] qFilter = { new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues()) };
            // Reads the connection fields from the database, not from the list row.
            DynamicObject destAccount = BusinessDataServiceHelper.loadSingle("ricc_destaccount", "id,name,number,appsecuret,evnurl", qFilter);
            // A null result means the selected record no longer exists.
            if(destAccount == null) {
            	this.getView().showTipNotification(ResManager.loadKDString("勾选的数据不存在，可能已经被删除了，请刷新页面重试。", "DestAccountManageListPlugin_7", "sys-ricc-platform", new Object[0]));
           	 	return;
            }
         	String accountId = destAccount.getString(ACCOUNT_ID);
         	String appsecuret = destAccount.getString(APP_SECURET);
         	String evnurl = destAccount.getString(EVN_URL);
           	 try {
           		// Success only means no RiccBizException was thrown; the token is discarded and
           		// other exceptions are not caught.
           		ApiUtil.getAppToken(accountId, evnurl, appsecuret);
           	 }catch(RiccBizException e) {
           		 // The user sees the exception details, which are also written to the log.
           		 this.getView().showMessage(ResManager.loadKDString("连接失败，请检查连接信息是否正确。", "DestAccountManageListPlugin_8", "sys-ricc-platform", new Object[0]), CommonUtil.getExceptionDetailInfo(e), MessageTypes.Default);
             	 logger.error(CommonUtil.getExceptionDetailInfo(e));
        		 return;
           	 }
           	 this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DestAccountManageListPlugin_9", "sys-ricc-platform", new Object[0]));
        }
    }
}
