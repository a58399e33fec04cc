/*
 * Stand-in for the host platform: the operation service. Runs the op plugins the app's metadata
 * lists for an entity's operation in the host's order around the persist, and reports the result.
 */
package host.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.StringUtils;

import host.AppMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class OperationRunner {

    private OperationRunner() {
    }

    /** Loads the data entities of the given ids (missing ids are skipped). */
    public static DynamicObject[] load(String entity, Object[] pkIds) {
        List<DynamicObject> list = new ArrayList<>();
        if (pkIds != null) {
            for (Object pk : pkIds) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entity);
                if (obj != null) {
                    list.add(obj);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** The op plugin class names the metadata lists for the entity's operation (forms named after the entity). */
    public static List<String> opPlugins(String entity, String opKey) {
        List<String> names = new ArrayList<>();
        JSONObject form = AppMeta.form(entity);
        if (form != null && form.getJSONObject("operations") != null) {
            JSONArray arr = form.getJSONObject("operations").getJSONArray(opKey);
            if (arr != null) {
                names.addAll(arr.toJavaList(String.class));
            }
        }
        return names;
    }

    public static OperationResult run(String opKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (dataEntities == null) {
            dataEntities = new DynamicObject[0];
        }
        result.setBillCount(dataEntities.length);
        // Only onPreparePropertys, onAddValidators and beginOperationTransaction reach the plugins
        // in this stub. The host's operation service also raises
        // beforeExecuteOperationTransaction, endOperationTransaction and
        // afterExecuteOperationTransaction, which are never called here.
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : opPlugins(entity, opKey)) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Plugins.newInstance(name);
            p.setOperationResult(result);
            p.setOption(option);
            p.setOperateKey(opKey);
            p.setEntityKey(entity);
            plugins.add(p);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            // The field keys a plugin adds to the prepare args are never read in this stub, and
            // the entities are used exactly as passed in. In the host, those keys decide which
            // properties are loaded for the operation.
            p.onPreparePropertys(prepare);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i, 0);
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(extended);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(addValidators);
        }
        List<Object> failedPks = new ArrayList<>();
        for (AbstractValidator v : addValidators.getValidators()) {
            v.setDataEntities(extended);
            v.setOperateKey(opKey);
            v.setEntityKey(entity);
            v.validate();
            for (ValidationErrorInfo info : v.getValidateErrors()) {
                result.addErrorInfo(info);
                if (info.getLevel() != ErrorLevel.Warning) {
                    failedPks.add(info.getPkValue());
                }
            }
        }
        // In this stub, any error that is not a warning fails the whole batch, and nothing is
        // saved. The host instead drops only the entities that failed validation and runs the
        // operation on the rest.
        if (!failedPks.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(opKey + " failed: " + result.getValidateResult().size() + " validation error(s)");
            return result;
        }
        DynamicObject[] entities = dataEntities;
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, entities);
        // the plugins' transaction hook and the persist share one transaction: a plugin's markRollback undoes the save
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(begin);
                }
                entities = begin.getDataEntities();
                persist(opKey, entity, entities);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        } catch (RuntimeException e) {
            OperateErrorInfo info = new OperateErrorInfo("operateError", ErrorLevel.Error, null);
            info.setTitle(opKey);
            info.setMessage(e.getMessage());
            result.addErrorInfo(info);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
        for (DynamicObject obj : entities) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        if (result.getMessage() == null) {
            result.setMessage(opKey + " succeeded");
        }
        return result;
    }

    private static void persist(String opKey, String entity, DynamicObject[] entities) {
        if (entities.length == 0) {
            return;
        }
        if ("delete".equals(opKey)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject obj : entities) {
                ids.add(obj.getPkValue());
            }
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", ids)});
            return;
        }
        String status = null;
        if ("save".equals(opKey) || "unsubmit".equals(opKey) || "unaudit".equals(opKey)) {
            status = "A";
        } else if ("submit".equals(opKey)) {
            status = "B";
        } else if ("audit".equals(opKey)) {
            status = "C";
        }
        String statusField = statusField(entity);
        for (DynamicObject obj : entities) {
            if (status != null && statusField != null) {
                Object current = obj.get(statusField);
                boolean blank = current == null || current.toString().trim().isEmpty();
                if (!"save".equals(opKey) || blank) {
                    obj.set(statusField, status);
                }
            }
            stamp(obj);
            if (("save".equals(opKey) || "submit".equals(opKey)) && obj.getDataEntityType().getProperties().containsKey("billno")
                    && StringUtils.isBlank(obj.getString("billno"))) {
                // a bill with an empty number gets one from the code rule, as the host's save does
                obj.set("billno", CodeRuleServiceHelper.getNumber(entity, obj, null));
            }
            if ("enable".equals(opKey) || "disable".equals(opKey) || "release".equals(opKey)) {
                // release publishes (as the integration cloud's service flows), which turns the data on
                obj.set("enable", "disable".equals(opKey) ? "0" : "1");
            }
        }
        SaveServiceHelper.save(entities);
    }

    /** The creator and create time an operation fills when empty; the modifier and modify time it sets. */
    private static void stamp(DynamicObject obj) {
        long user = RequestContext.get().getCurrUserId();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof ModifierProp || p instanceof CreaterProp && obj.get(name) == null) {
                obj.set(name, user);
            } else if (p instanceof ModifyDateProp || p instanceof CreateDateProp && obj.get(name) == null) {
                obj.set(name, new Date());
            }
        }
    }

    /** billstatus or status when the entity's metadata lists it. */
    static String statusField(String entity) {
        JSONObject meta = AppMeta.entity(entity);
        JSONObject fields = meta == null ? null : meta.getJSONObject("fields");
        if (fields != null) {
            if (fields.containsKey("billstatus")) {
                return "billstatus";
            }
            if (fields.containsKey("status")) {
                return "status";
            }
        }
        return null;
    }
}
