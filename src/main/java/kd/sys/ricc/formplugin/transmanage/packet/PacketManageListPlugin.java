/*
 * Manages the list of data transfer packets. It enables or disables toolbar buttons from
 * environment parameters and checks the selected packets before each operation. When any packet
 * fails a check, it cancels the operation with a tip. After an operation it downloads the packets,
 * returns a packet to its opener, or opens a follow-up form: the upload dialog, the fast transfer
 * form, the metadata cloud or compare forms, the transfer task list or the logs. The sync confirm
 * dialog is opened from beforeDoOperation itself. beforeDoOperation and afterDoOperation each
 * reload the selected packets from the current selection. Close callbacks tagged with
 * ACTION_UPLOAD or ACTION_SYNC come back to closedCallBack to refresh the list.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.datapacket.download.DataPacketDownLoader;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.formplugin.AbstractRiccListPlugin;

/**
 * 数据传输包管理列表插件
 */
public class PacketManageListPlugin extends AbstractRiccListPlugin {
	/**
	 * 账套ID
	 */
	public static final String SRC_DATA_CENTER = "srcdatacenter";
	/**
	 * 日志
	 */
	private static final Log log = LogFactory.getLog(PacketManageListPlugin.class);
	// 按钮
	private static final String BT_NEW = "tblnew";
	/**
	 * Toolbar control keys that disableBtAndHideTipsByRole enables, disables and clears tips for.
	 */
	private static final String BT_COPY = "tblcopy";
	private static final String BT_SYNC = "tblsync";
	private static final String BT_UPLOAD = "tblupload";
	private static final String BT_DOWNLOAD = "tbldownload";
	private static final String BT_VIEWLOGS = "tblviewlogs";

	// 操作
	private static final String OP_SYNC = "sync";
	/**
	 * Operation keys, compared with the key of the running operation in beforeDoOperation and
	 * afterDoOperation.
	 */
	private static final String OP_UPLOAD = "upload";
	private static final String OP_DOWNLOAD = "download";
	private static final String OP_VIEWLOGS = "viewlogs";
	private static final String OP_RETURNPACKET = "returnpacket";
	private static final String OP_CREATETRANSFER = "createtransfer";
	private static final String OP_QUERY_TRANSFER_TASK = "querytransfertask";

	/**
	 * Close-callback action ids; closedCallBack matches them to decide whether to refresh the
	 * list.
	 */
	private static final String ACTION_UPLOAD = "action_upload";
	private static final String ACTION_SYNC = "sync_packet";

	/**
	 * 平台操作【新增】
	 */
	public static final String OPERATE_NEW = "kd.bos.form.operate.New";

	/**
	 * Serves two roles: the opener's custom parameter holding the expected packet count, and the
	 * page-cache key of the flag that the permission tip was already shown.
	 */
	private static final String PACKET_COUNT = "packetCount";

	/**
	 * Field of a sub-packet entry row; rows whose value equals PacketEntryStatusEnum.INVALID count
	 * as voided in the sync and transfer checks.
	 */
	private static final String PACKET_ENTRY_STATUS = "entrystatus";

	// 复制
	private static final String OP_COPY = "copy";

	/**
	 * Accepted in beforeDoOperation only for one selected packet that is both metadata type and
	 * manually created; afterDoOperation then opens the cloud manage form for it.
	 */
	private static final String OP_PUBLICTRANSFER = "publictransfer";

	//元数据比对
	private static final String OP_COMPARE = "compare";

	/**
	 * 弹窗前设置参数
	 *
	 * @param e
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Forwards the opener's origin marker to the bill form opened from this list, so that form
		// sees the same origin that doPacket checks here.
		Object packOpenForm = this.getView().getFormShowParameter().getCustomParam("dataPacketOpenFrom");
		e.getParameter().setCustomParam("dataPacketOpenFrom", packOpenForm);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Runs when the list is created, so button states and tips are set once per page load.
		disableBtAndHideTipsByRole();

	}


	/**
	 * 按环境参数禁用部分按钮并清除提示
	 */
	private void disableBtAndHideTipsByRole() {
		// Only keys whose button stays enabled are added here, so a disabled button keeps its tip
		// explaining why; the log button is always cleared.
		List<String> cleanTipsKeyList = new ArrayList<>();
		//禁用 传输包同步，上传按钮,账套,同步状态字段
		boolean canUploadPacket = SysParaUtil.canUploadPacket();
		cleanTipsKeyList.add(BT_VIEWLOGS);

		// The sync button, the upload button, the account set field and the sync state field all
		// follow the single upload flag together.
		this.getView().setEnable(canUploadPacket, new String[] { BT_SYNC, BT_UPLOAD, SRC_DATA_CENTER, "syncstate" });
		if (canUploadPacket) {
			cleanTipsKeyList.add(BT_UPLOAD);
			// When upload is allowed, the sync button's tip is replaced by this description
			// instead of being cleared.
			LocaleString tipsContent = new LocaleString(ResManager.loadKDString("将解析传输包内子传输包数据，并将数据同步导入系统中。", "PacketManageListPlugin_0",
					"sys-ricc-platform", new Object[0]));
			// The control metadata takes the shape {tips: {content: LocaleString}}, which
			// updateControlMetadata applies to the sync button.
			Map<String, Object> itemsMap = new HashMap<>(2);
			itemsMap.put("content", tipsContent);
			Map<String, Object> ctlMap = new HashMap<>(1);
			ctlMap.put("tips", itemsMap);
			// 更新通知文字提示
			this.getView().updateControlMetadata(BT_SYNC, ctlMap);
		}
		boolean canDownLoadPacket = SysParaUtil.canDownLoadPacket();
		this.getView().setEnable(canDownLoadPacket, new String[] { BT_DOWNLOAD });
		if (canDownLoadPacket) {
			cleanTipsKeyList.add(BT_DOWNLOAD);
		}
		boolean canCreatePacket = SysParaUtil.canCreatePacket();
		this.getView().setEnable(SysParaUtil.canCreatePacket(), new String[] { BT_NEW, BT_COPY });
		if (canCreatePacket) {
			cleanTipsKeyList.add(BT_NEW);
			cleanTipsKeyList.add(BT_COPY);
		}

		// 清除控件操作按钮提示
		if (!cleanTipsKeyList.isEmpty()) {
			FormViewUtil.cleanButtonTips(cleanTipsKeyList, this.getView());
		}
	}

	/**
	 * 操作前校验
	 *
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The event source is the operation object, from which the operation key is read.
		AbstractOperate operate = (AbstractOperate)args.getSource();
		String operationKey = operate.getOperateKey();
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		// Loaded once by primary key from the selected rows and shared by every branch below.
		DynamicObject[] selectedPackets = DataPacketHelper.getSelectedPackets(selectedRows.getPrimaryKeyValues());
		// Copy is allowed only when every selected packet was created by hand; the first packet
		// from another data source cancels the whole operation.
		if (StringUtils.equals(OP_COPY, operationKey)) {
			for (DynamicObject selectedPacket : selectedPackets) {
				String datasource = selectedPacket.getString("datasource");
				if (!StringUtils.equals(PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal(), datasource)) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("仅手工新增的传输包才允许复制。", "PacketManageListPlugin_1", "sys-ricc-platform",
									new Object[0])));
					args.setCancel(true);
					return;
				}
			}
		} else if (StringUtils.equals(OP_SYNC, operationKey)) {
			// Each packet is checked in a fixed order. A manual packet must be audited. It must
			// have sub-packets, and not all of them may be voided. It may not be metadata in
			// production. Its status must be allowed by the environment. It must be enabled. No
			// sync task may already be running. The first failure cancels the whole operation.
			for (DynamicObject selectedPacket : selectedPackets) {
				String status = selectedPacket.getString("status");
				String datasource = selectedPacket.getString("datasource");
				boolean isManualNew = StringUtils.equals(PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal(), datasource);
				// The audited status "C" is required only for manually created packets; packets
				// from other sources skip this check but still meet the environment status rule
				// below.
				if (!StringUtils.equals("C", status) && isManualNew) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("手工新增的传输包仅审核状态可同步。", "PacketManageListPlugin_2",
									"sys-ricc-platform", new Object[0])));
					args.setCancel(true);
					return;
				}
				DynamicObjectCollection subDataPackets = selectedPacket.getDynamicObjectCollection("subdatapacket");
				int subPacketCount = subDataPackets.size();
				int failSubPacket = 0;
				// The empty case is handled first with its own message; otherwise 0 entries would
				// satisfy 0 <= 0 and get the all-voided message instead.
				if (subDataPackets.isEmpty()) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("传输包“%s”不存在子传输包，无法进行同步，请先添加子传输包。", "PacketManageListPlugin_3",
									"sys-ricc-platform", new Object[0]), selectedPacket.getString("name")));

					args.setCancel(true);
					return;
				} else {
					for (DynamicObject subDataPacket : subDataPackets) {
						String entryStatus = (String)subDataPacket.get(PACKET_ENTRY_STATUS);
						if (StringUtils.equals(PacketEntryStatusEnum.INVALID.getVal(), entryStatus)) {
							failSubPacket++;
						}
					}
					// True only when every entry is voided: 3 entries with 3 voided cancels the
					// operation, while 3 entries with 2 voided lets the packet through.
					if (subPacketCount <= failSubPacket) {
						this.getView().showTipNotification(
								String.format(ResManager.loadKDString("“%s”传输包内子传输包已全部作废，无法进行同步。", "PacketManageListPlugin_4",
										"sys-ricc-platform", new Object[0]), selectedPacket.get("name")));
						args.setCancel(true);
						return;
					}
				}

				// 生产环境不允许编辑、同步元数据
				String billType = selectedPacket.getString("packettype");
				// Only metadata packets are blocked in production, and only this check uses an
				// error notification instead of a tip.
				if (EnvTypeHelper.isProductEnv() && (DataPacketTypeEnum.METADATA.getVal()).equals(billType)) {
					String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "PacketManageListPlugin_5",
							"sys-ricc-platform", new Object[0]);
					this.getView().showErrorNotification(errorMsg);
					args.setCancel(true);
					return;
				}

				// 判断实施应用中心，是否对状态做了限制
				if (!SysParaUtil.canSyncPacketStatus(status)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString(
									"当前环境对同步传输包的状态做了限制，只能同步审核状态的传输包，如需同步，请审核传输包或者到“实施配置中心>基础设置>参数设置”修改环境管控配置，修改传输包状态限制。",
									"PacketManageListPlugin_6", "sys-ricc-platform", new Object[0]));
					args.setCancel(true);
					return;
				}

				// 传输包未启用，点击同步，提示
				String enable = selectedPacket.getString("enable");
				// The enable flag must be "1", compared ignoring case; any other value, including
				// null, counts as disabled.
				if (!"1".equalsIgnoreCase(enable)) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("传输包（%1$s ：%2$s）已禁用，无法进行同步操作。", "PacketManageListPlugin_7",
									"sys-ricc-platform", new Object[0]), selectedPacket.get("number"),
									selectedPacket.get("name")));
					args.setCancel(true);
					return;
				}

				// 后台任务已经在导入，不允许操作
				String taskKey = "syn" + selectedPacket.get("number");
				if (TaskSerailHelper.taskExist(taskKey)) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("传输包（%1$s ：%2$s）已经在执行同步了，请检查后台任务查看详情或等待任务结束。",
									"PacketManageListPlugin_8", "sys-ricc-platform", new Object[0]),
									selectedPacket.get("number"), selectedPacket.get("name")));
					args.setCancel(true);
					return;
				}
			}
			// 获取传输提示
			LinkedHashMap<String, String> transTipMap = getTransTips(selectedPackets);
			showSynConfirmView(selectedRows, transTipMap);
		} else if (StringUtils.equals(OP_CREATETRANSFER, operationKey)) {
			// Create transfer requires each packet to have a positive sub-packet count, to be
			// enabled, and to have at least one sub-packet that is not voided.
			for (DynamicObject packet : selectedPackets) {
				int subpacketNum = packet.getInt("subpacketcount");
				// 传输包不存在子传输包，无法进行传输。
				if (subpacketNum <= 0) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("传输包（%1$s ： %2$s）不存在子传输包，无法进行传输，请先添加子传输包。",
									"PacketManageListPlugin_9", "sys-ricc-platform", new Object[0]),
							packet.get("number"), packet.get("name")), 10000);
					args.setCancel(true);
					return;
				}
				// 传输包未启用，无法进行传输。
				String enable = packet.getString("enable");
				if (!"1".equalsIgnoreCase(enable)) {
					this.getView()
							.showTipNotification(String.format(
									ResManager.loadKDString("传输包<%1$s | %2$s>已禁用，无法进行传输。", "PacketManageListPlugin_10",
											"sys-ricc-platform", new Object[0]),
									packet.get("number"), packet.get("name")));
					args.setCancel(true);
					return;
				}
				DynamicObjectCollection subDataPackets = packet.getDynamicObjectCollection("subdatapacket");
				int subPacketCount = subDataPackets.size();
				int failSubPacket = 0;
				for (DynamicObject subDataPacket : subDataPackets) {
					String entryStatus = (String)subDataPacket.get(PACKET_ENTRY_STATUS);
					if (StringUtils.equals(PacketEntryStatusEnum.INVALID.getVal(), entryStatus)) {
						failSubPacket++;
					}
				}
				// An empty entry collection also satisfies 0 <= 0 here, so it gets the all-voided
				// message.
				if (subPacketCount <= failSubPacket) {
					this.getView().showTipNotification(
							String.format(
									ResManager.loadKDString("“%s”传输包内子传输包已全部作废，无法进行在线传输。", "PacketManageListPlugin_11",
											"sys-ricc-platform", new Object[0]),
									packet.get("name")));
					args.setCancel(true);
					return;
				}
			}
		} else if (StringUtils.equals(OP_DOWNLOAD, operationKey)) {
			// Download validation only looks at the selection and the environment flag;
			// validateEvnAndPacket shows its own tip before returning false.
			ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
			// 校验环境是否允许下载传输包
			boolean canDownLoad = validateEvnAndPacket(listSelectedRows);
			if (!canDownLoad) {
				args.setCancel(true);
				return;
			}
		} else if (StringUtils.equals(OP_PUBLICTRANSFER, operationKey)) {
			// Exactly one packet must be selected, and it must be both metadata type and manually
			// created. Zero or several selections get the single-row tip, so afterDoOperation can
			// safely read row 0.
			if (selectedPackets.length == 1) {
				DynamicObject selectedPacket = selectedPackets[0];
				String packetType = selectedPacket.getString("packettype");
				String datasource = selectedPacket.getString("datasource");
				if (!((DataPacketTypeEnum.METADATA).getVal().equals(packetType) && PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal().equals(datasource))) {
					this.getView().showTipNotification(ResManager.loadKDString("仅传输包类型为元数据类型且手工新增的传输包允许操作。",
							"PacketManageListPlugin_20", "sys-ricc-platform", new Object[0]));
					args.setCancel(true);
				}
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能勾选一条数据。", "PacketManageListPlugin_13", "sys-ricc-platform", new Object[0]));
				args.setCancel(true);
			}
		} else if (StringUtils.equals(OP_COMPARE, operationKey)) {
			// Same rule as the public transfer branch, which afterDoOperation relies on when it
			// reads the first selected row for the compare form.
			if (selectedPackets.length == 1) {
				DynamicObject selectedPacket = selectedPackets[0];
				String packetType = selectedPacket.getString("packettype");
				String datasource = selectedPacket.getString("datasource");
				if (!((DataPacketTypeEnum.METADATA).getVal().equals(packetType) && PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal().equals(datasource))) {
					this.getView().showTipNotification(ResManager.loadKDString("仅传输包类型为元数据类型且手工新增的传输包允许操作。",
							"PacketManageListPlugin_20", "sys-ricc-platform", new Object[0]));
					args.setCancel(true);
				}
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能勾选一条数据。", "PacketManageListPlugin_13", "sys-ricc-platform", new Object[0]));
				args.setCancel(true);
			}
		}
	}


	/**
	 * 获取传输提示
	 * @param selectedPackets
	 * @return
	 */
	private LinkedHashMap<String, String> getTransTips(DynamicObject[] selectedPackets) {

		// 同步配置项名称
		LinkedHashMap<String, String> transTipMap = new LinkedHashMap<>(16);
		// 配置项id
		Set<Object> configIds = new HashSet<>(16);
		// 获取配置项id
		for (DynamicObject packet : selectedPackets) {
			// Collects the business object ids from every sub-packet row of every packet. Rows
			// without a business object are skipped, and the set drops ids repeated across
			// packets.
			DynamicObjectCollection packetEntryRows = packet.getDynamicObjectCollection("subdatapacket");
			for (DynamicObject row : packetEntryRows) {
				DynamicObject bizObject = row.getDynamicObject("bizobject");
				if (bizObject == null) {
					continue;
				}
				Object bizObjectId = bizObject.getPkValue();
				configIds.add(bizObjectId);
			}
		}

		// 配置项id不为空
		if (!configIds.isEmpty()) {
			// 查询配置项名称和同步提示
			QFilter qFilter = new QFilter("id", "in", configIds);
			// Keeps only configuration items that have non-empty tips, keyed by name. Two items
			// with the same name keep the later one, and the linked map preserves the query's
			// order.
			DynamicObjectCollection configs = QueryServiceHelper.query("ricc_configitems", "name,transtips", qFilter.toArray(), null);
			for (DynamicObject config : configs) {
				String configName = config.getString("name");
				String transTips = config.getString("transtips");
				if (StringUtils.isNotEmpty(transTips)) {
					transTipMap.put(configName, transTips);
				}
			}
		}
		// Returns an empty map when no ids were found, because the query is skipped then.
		return transTipMap;
	}

	/**
	 * 提示同步弹窗
	 *
	 * @param selectedRows
	 * @param transTipMap 同步信息提示
	 */
	private void showSynConfirmView(ListSelectedRowCollection selectedRows, LinkedHashMap<String, String> transTipMap) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ricc_synconfirm");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The dialog receives the selection in serialized form and the tips as JSON; a fixed 500
		// by 570 pixel size is applied only when there are tips to show.
		showParameter.setCustomParam("listselectrow", selectedRows.serialize());
		showParameter.setCustomParam("transtips", SerializationUtils.toJsonString(transTipMap));
		if (!transTipMap.isEmpty()) {
			StyleCss style = new StyleCss();
			style.setWidth("500px");
			style.setHeight("570px");
			showParameter.getOpenStyle().setInlineStyleCss(style);
		}
		// Tagged with ACTION_SYNC so closedCallBack refreshes the list whenever this dialog
		// closes, whatever it returns.
		showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_SYNC));
		showParameter.setShowTitle(false);
		this.getView().showForm(showParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operationKey = args.getOperateKey();
		ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
		// Reloaded here because beforeDoOperation and afterDoOperation are separate events that
		// share no state.
		DynamicObject[] packets = DataPacketHelper.getSelectedPackets(listSelectedRows.getPrimaryKeyValues());
		// Opens the upload dialog; whether the list refreshes afterwards depends on what the
		// dialog returns to closedCallBack.
		if (OP_UPLOAD.equals(operationKey)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("ricc_packageupload");
			formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_UPLOAD));
			this.getView().showForm(formShowParameter);
		} else if (StringUtils.equals(OP_DOWNLOAD, operationKey)) {
			// Each selected packet is downloaded separately through the current view.
			for (DynamicObject packet : packets) {
				DataPacketDownLoader.download(packet, this.getView());
			}
		} else if (StringUtils.equals(OP_RETURNPACKET, operationKey)) {
			checkAndDoPacket();
		} else if (StringUtils.equals(OP_VIEWLOGS, operationKey)) {
			viewLogs();
		} else if (StringUtils.equals(OP_CREATETRANSFER, operationKey)) {
			// Runs only when the operation succeeded. The form gets the selection, the tips, and
			// the operation key as transfer type to tell transfer apart from sync; the height is
			// raised only when there are tips.
			if (args.getOperationResult().isSuccess()) {
				LinkedHashMap<String, String> transTipMap = getTransTips(packets);
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setFormId("ricc_fasttransfer");
				// 包数据
				formShowParameter.setCustomParam("selectRows", listSelectedRows.serialize());
				if (!transTipMap.isEmpty()) {
					StyleCss style = new StyleCss();
					style.setHeight("500px");
					formShowParameter.getOpenStyle().setInlineStyleCss(style);
				}
				// 同步信息
				formShowParameter.setCustomParam("transtips", SerializationUtils.toJsonString(transTipMap));
				// 区分同步、传输
				formShowParameter.setCustomParam("transfertype", operationKey);
				this.getView().showForm(formShowParameter);
			}
		} else if (StringUtils.equals(OP_QUERY_TRANSFER_TASK, operationKey)) {
			// 只能勾选一条数据
			boolean isOnePacket = listSelectedRows.size() == 1;
			if (isOnePacket) {
				String number = listSelectedRows.get(0).getNumber();
				QFilter qFilter = new QFilter("datapackettrans.datapacket.number", "=", number);
				int count = ORM.create().count("transfertaskcount", "ricc_transfertask", qFilter.toArray());
				// 传输包暂未创建传输任务
				if (count == 0) {
					String msgTpl = ResManager.loadKDString("传输包%s暂未创建传输任务。", "PacketManageListPlugin_12", "sys-ricc-platform", new Object[0]);
					this.getView().showTipNotification(String.format(msgTpl, number));
				} else {
					queryTransferTask(number, count);
				}
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能勾选一条数据。", "PacketManageListPlugin_13", "sys-ricc-platform", new Object[0]));
			}
		} else if (StringUtils.equals(OP_PUBLICTRANSFER, operationKey)) {
			Map<String, Object> paramMap = new HashMap<>(16);
			// Reads the first row without checking, relying on beforeDoOperation having cancelled
			// unless exactly one packet was selected.
			Object primaryKeyValue = listSelectedRows.get(0).getPrimaryKeyValue();
			paramMap.put("packetId", primaryKeyValue);
			FormShowParameter showParameter = ShowParameterUtil.formShowParameter("ricc_metadata_cloudmanage", ShowType.Modal, paramMap, null, null);
			this.getView().showForm(showParameter);
		} else if(StringUtils.equals(OP_COMPARE, operationKey)) {
			Map<String, Object> paramMap = new HashMap<>(16);
			Object primaryKeyValue = listSelectedRows.get(0).getPrimaryKeyValue();
			paramMap.put("packetId", primaryKeyValue);
			paramMap.put("datatype", "package");
			// The compare form opens in a new main tab and marks its data type as a whole packet.
			FormShowParameter showParameter = ShowParameterUtil.formShowParameter("ricc_metadatacompare", ShowType.MainNewTabPage, paramMap, null, null);
			this.getView().showForm(showParameter);
		}
	}

	private void queryTransferTask(String dataPacketNumber, int count) {
		// Opens the transfer task list for one packet, passing the packet number and the task
		// count already computed by the caller.
		ListShowParameter showParam = ShowParameterUtil.listShowParameter("ricc_transfertask", "bos_list",
				ShowType.MainNewTabPage, null, null, null, null);
		showParam.setCustomParam("dataPacketNumber", dataPacketNumber);
		showParam.setCustomParam("count", count);
		// 添加pageId
		String pageId = this.getView().getFormShowParameter().getRootPageId();
		// The page id joins the packet number and the root page id, e.g. PK01 with root R gives
		// "PK01R", so each packet gets its own id under the same root page.
		showParam.setPageId(dataPacketNumber + pageId);
		//设置viewId
		String parentPageId = ShowParameterUtil.getParentPageId(this.getView());
		showParam.setParentPageId(parentPageId);
		this.getView().showForm(showParam);
	}

	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		// Compares the rows of the page being built with the count the opener passed. A missing
		// count becomes 0, so no tip can show.
		DynamicObjectCollection packetListData = e.getPageData();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object packetCountObject = formShowParameter.getCustomParam(PACKET_COUNT);
		int packetCount = (packetCountObject == null) ? 0 : (int)packetCountObject;
		String tipIsShow = this.getPageCache().get(PACKET_COUNT);
		// Example: an opener count of 10 with 7 rows loaded shows the permission tip. The cache
		// flag is stored before the tip, so later page loads skip it.
		if (packetListData.size() < packetCount && StringUtils.isEmpty(tipIsShow)) {
			this.getPageCache().put(PACKET_COUNT, "1");
			this.getView().showTipNotification(
					ResManager.loadKDString("已按照当前用户权限过滤出所有传输包。", "PacketManageListPlugin_14", "sys-ricc-platform", new Object[0]));
		}
	}

	/**
	 * 下载传输包校验环境和传输包是否合法
	 *
	 * @param listSelectedRows 选中的传输包
	 * @return boolean true（可下载），false（不可下载）
	 */
	public boolean validateEvnAndPacket(ListSelectedRowCollection listSelectedRows) {
		// 选中的传输包为空
		if (Objects.isNull(listSelectedRows) || listSelectedRows.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要下载的传输包。", "PacketManageListPlugin_15", "sys-ricc-platform", new Object[0]));
			return false;
		}
		// 是否当前环境可下载
		boolean canDownload = SysParaUtil.canDownLoadPacket();
		// 不可下载，返回提示
		if (!canDownload) {
			this.getView()
					.showTipNotification(ResManager.loadKDString(
							"当前环境不支持下载传输包如需支持请到“实施配置中心>基础设置>参数设置”修改环境管控配置，打开下载传输包开关。",
							"PacketManageListPlugin_16", "sys-ricc-platform", new Object[0]));
			return false;
		}

		return true;
	}

	/**
	 * 设置列表默认排序
	 *
	 * @param e 参数
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// 设置默认排序字段
		e.setOrderBy("createtime desc");
	}

	/**
	 * 按传入的版本ID初始化过滤条件默认值
	 *
	 * @param args 参数
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// When the opener passes a version id, its string form becomes the default value of the
		// packet version filter column.
		Object versionId = formShowParameter.getCustomParam("ricc_version_id");
		if (versionId != null) {
			FilterColumn filter = args.getFilterColumn("packetversion.name");
			filter.setDefaultValue(versionId.toString());
		}
	}

	/**
	 * 校验并处理 传输包信息
	 */
	public void checkAndDoPacket() {
		// Return-to-opener needs exactly one selected packet; empty and multiple selections each
		// get their own tip and do nothing else.
		ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
		if (listSelectedRows.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要传输包。", "PacketManageListPlugin_17", "sys-ricc-platform", new Object[0]));
			return;
		}
		if (listSelectedRows.size() > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只能选择一条记录。", "PacketManageListPlugin_18", "sys-ricc-platform", new Object[0]));
			return;
		}
		doPacket(listSelectedRows);

	}

	/**
	 * 处理传输包能响应父元数据表单的数据
	 */
	public void doPacket(ListSelectedRowCollection listSelectedRows) {
		// Acts only when the list was opened with the marker "openFromMetadata", matched ignoring
		// case. The selected row is returned under "selectedPacket" and the list closes; any other
		// origin makes this a no-op.
		String dataOpenFrom = (String)this.getView().getFormShowParameter().getCustomParam("dataPacketOpenFrom");
		ListSelectedRow selectedPacket = listSelectedRows.get(0);
		if ("openFromMetadata".equalsIgnoreCase(dataOpenFrom)) {
			Map<String, Object> returnParams = new HashMap<String, Object>(2);
			returnParams.put("selectedPacket", selectedPacket);
			this.getView().returnDataToParent(returnParams);
			this.getView().close();
		}
	}

	/**
	 * 弹窗关闭回调事件
	 * @param closedCallBackEvent 回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The upload callback refreshes the list and reports success only when the dialog returned
		// data; the sync callback refreshes on every close.
		String actionId = closedCallBackEvent.getActionId();
		if (actionId != null && actionId.equals(ACTION_UPLOAD)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData != null) {
				this.getView().invokeOperation("refresh");
				this.getView().showSuccessNotification(
						ResManager.loadKDString("导入成功", "PacketManageListPlugin_19", "sys-ricc-platform", new Object[0]));
			}
		} else if (actionId != null && actionId.equals(ACTION_SYNC)) {
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 查看日志
	 *
	 */
	private void viewLogs() {
		ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
		// More than one selection gets a tip; otherwise logs are filtered by the first row's
		// packet id and shown in a new main tab.
		if (listSelectedRows.size() > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只能勾选一条数据。", "PacketManageListPlugin_13", "sys-ricc-platform", new Object[0]));
			return;
		}

		// 过滤出业务包为当前选中业务包的所有日志
		QFilter filter = new QFilter("packet.id", "=", listSelectedRows.get(0).getPrimaryKeyValue());
		ShowParameterUtil.showLogs(this.getView(), filter, ShowType.MainNewTabPage);
	}


	/**
	 * F7字段不展示以下
	 * <li> 账套
	 * <li> 目标账套
	 * <li> 同步状态
	 *
	 * @param args 参数
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Only when the list is shown as an F7 selector are the source account set, target account
		// set and sync state columns removed; the iterator's remove is used so the list can change
		// during the loop.
		if (StringUtils.equals("bos_listf7", this.getView().getFormShowParameter().getFormId())) {
			List<IListColumn> columns = args.getListColumns();
			Iterator<IListColumn> iterators = columns.iterator();
			while (iterators.hasNext()) {
				IListColumn column = iterators.next();
				String listFieldKey = column.getListFieldKey();
				if (StringUtils.equals("srcdatacenter", listFieldKey)
						|| StringUtils.equals("destdatacenter", listFieldKey)
						|| StringUtils.equals("syncstate", listFieldKey)) {
					iterators.remove();
				}
			}
		}
	}

	@Override
	public void billClosedCallBack(BillClosedCallBackEvent e) {
		CloseCallBack callBack = e.getCloseCallBack();
		// After a bill opened through the platform New operation closes with a positive id, that
		// id is added to the list's selection so the new packet ends up selected.
		if (OPERATE_NEW.equals(callBack.getClassName())) {
			Long key = (Long)e.getPkId();
			if (key != null && key > 0) {
				ListView listView = (ListView)this.getView();
				listView.getSelectedRows().add(new ListSelectedRow(key));
			}
		}
	}
}
