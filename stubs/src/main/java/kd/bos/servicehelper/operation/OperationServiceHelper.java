/*
 * Stand-in for the Cosmic platform class kd.bos.servicehelper.operation.OperationServiceHelper: the
 * operation engine. It runs the plug-ins and validators bound to the entity in the class-path files
 * META-INF/kd-opplugins.properties (key the entity, value the classes, comma separated), in the
 * platform's order: onPreparePropertys, onAddValidators, validators, beforeExecuteOperationTransaction,
 * then in a transaction beginOperationTransaction, the operation itself by its type (the entity's
 * descriptor may declare an operation's type, else the type is the key: save stores, delete removes,
 * enable/disable set "enable", others store nothing), endOperationTransaction. A save gives new
 * objects and entry rows their ids before the plug-ins run. A data object with a
 * validation error is left out; an exception rolls the transaction back. A saved object keeps its
 * from-database state as before the save until the operation ends.
 * Holds only the members this project calls.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;
import kd.bos.stub.Services;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        OperateOption actualOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (Object bound : bound(entityNumber)) {
            if (bound instanceof AbstractOperationServicePlugIn) {
                ((AbstractOperationServicePlugIn) bound).initialize(actualOption, result);
                plugIns.add((AbstractOperationServicePlugIn) bound);
            } else {
                validatorArgs.addValidator((AbstractValidator) bound);
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i, 0);
        }
        Set<Integer> refused = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setEntityKey(entityNumber);
            validator.setOperateKey(operateKey);
            validator.setOption(actualOption);
            validator.setDataEntities(extended);
            validator.validate();
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(operateKey, validator.getValidateResult());
                for (ValidationErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                    refused.add(info.getDataEntityIndex());
                }
            }
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity entity : extended) {
            if (!refused.contains(entity.getDataEntityIndex())) {
                valid.add(entity);
            }
        }
        String operationType = EntityMetadataCache.getDataEntityType(entityNumber).getOperationType(operateKey);
        if ("save".equals(operationType)) {
            // a new object and its new entry rows get their ids when the save begins
            valid.forEach(entity -> MemoryStore.assignIds(entity.getDataEntity()));
        }
        if (!valid.isEmpty()) {
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operateKey, valid);
            plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(beforeArgs));
            execute(operateKey, operationType, entityNumber, beforeArgs.getDataEntities(), plugIns, result);
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static void execute(String operateKey, String operationType, String entityNumber, DynamicObject[] objects,
        List<AbstractOperationServicePlugIn> plugIns, OperationResult result) {
        if (objects.length == 0) {
            return;
        }
        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operateKey, objects);
                plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(beginArgs));
                boolean[] fromDatabase = new boolean[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    fromDatabase[i] = objects[i].getDataEntityState().getFromDatabase();
                }
                perform(operationType, entityNumber, objects);
                for (int i = 0; i < objects.length; i++) {
                    objects[i].getDataEntityState().setFromDatabase(fromDatabase[i]);
                }
                EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operateKey, objects);
                plugIns.forEach(plugIn -> plugIn.endOperationTransaction(endArgs));
                List<Object> pks = new ArrayList<>();
                for (DynamicObject object : objects) {
                    object.getDataEntityState().setFromDatabase(!"delete".equals(operationType));
                    pks.add(object.getPkValue());
                }
                result.setSuccessPkIds(pks);
            } catch (RuntimeException e) {
                tx.markRollback();
                OperateErrorInfo info = new OperateErrorInfo(operateKey, ErrorLevel.Error, null);
                info.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
                result.addErrorInfo(info);
                result.setSuccessPkIds(new ArrayList<>());
            }
        }
    }

    private static void perform(String operationType, String entityNumber, DynamicObject[] objects) {
        switch (operationType) {
            case "save":
                MemoryStore.get().save(objects);
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject object : objects) {
                    pks.add(object.getPkValue());
                }
                MemoryStore.get().delete(entityNumber, new QFilter[] {new QFilter("id", "in", pks)});
                break;
            case "enable":
            case "disable":
                for (DynamicObject object : objects) {
                    object.set("enable", "enable".equals(operationType) ? "1" : "0");
                }
                MemoryStore.get().save(objects);
                break;
            default:
                break;
        }
    }

    private static List<Object> bound(String entityNumber) {
        List<Object> bound = new ArrayList<>();
        String classes = Services.properties("META-INF/kd-opplugins.properties").getProperty(entityNumber);
        if (classes != null) {
            for (String className : classes.split(",")) {
                try {
                    bound.add(Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + className, e);
                }
            }
        }
        return bound;
    }
}
