// Stand-in for the host platform's form view. One view per open form (page), kept by page id. Like the real host,
// each request creates the form's plug-ins afresh (those of its metadata, then those added to its show parameter),
// calls initialize and registerListener, and then the event. Controls come from the form's metadata JSON
// ("controls", plus an edit per field and a grid per entry; "visible": false hides one at first); their state, the
// model and the page cache last between requests. Messages, confirms and shown forms are recorded so the host runner
// can print them.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.rule.FieldRuleHelper;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.mvc.parameter.ParameterModel;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {

    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();

    private final FormShowParameter showParameter;
    private final JSONObject metadata;
    private final IDataModel model;
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> shownPageIds = new ArrayList<>();
    private final Map<String, String> containers = new LinkedHashMap<>();
    private List<AbstractFormPlugin> plugins = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private MessageBoxOptions pendingConfirmOptions;
    private Object returnData;
    private int requestDepth;

    protected FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        this.metadata = EntityMetadataCache.findMetadata(showParameter.getFormId());
        if (metadata == null) {
            throw new IllegalArgumentException("No form " + showParameter.getFormId());
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(showParameter.getFormId());
        model = showParameter instanceof ParameterShowParameter
                ? new ParameterModel(type, showParameter.getCustomParams()) : new FormDataModel(type);
        ((AbstractFormDataModel) model).setChangeListener(args -> each(p -> p.propertyChanged(args)));
        createControls(type);
    }

    /** Opens a form as the host does: the view, then initialize, registerListener, afterCreateNewData, beforeBindData, afterBindData. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = createView(parameter);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setRootPageId(parent.showParameter.getRootPageId() == null ? parent.getPageId() : parent.showParameter.getRootPageId());
        }
        PAGES.put(view.getPageId(), view);
        view.request(() -> {
            EventObject e = new EventObject(view);
            view.each(p -> p.afterCreateNewData(e));
            view.each(p -> p.beforeBindData(e));
            view.each(p -> p.afterBindData(e));
        });
        return view;
    }

    private static FormView createView(FormShowParameter parameter) {
        return parameter instanceof ListShowParameter ? new ListView(parameter) : new FormView(parameter);
    }

    /** Every open view, by page id. */
    public static Map<String, FormView> getPages() {
        return PAGES;
    }

    private void createControls(MainEntityType type) {
        JSONArray items = metadata.getJSONArray("controls");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String controlType = item.getString("type");
            Control control = "tab".equals(controlType) ? new Tab() : "treeview".equals(controlType) ? new TreeView()
                    : "toolbar".equals(controlType) ? new Toolbar() : "search".equals(controlType) ? new Search()
                    : "label".equals(controlType) ? new Label() : "splitcontainer".equals(controlType) ? new SplitContainer()
                    : "button".equals(controlType) ? new Button() : newControl(controlType);
            add(item.getString("key"), control);
            JSONArray children = item.getJSONArray("items");
            for (int c = 0; children != null && c < children.size(); c++) {
                add(children.getString(c), "toolbar".equals(controlType) ? new Button() : new Container());
            }
            if (control instanceof Tab && children != null && !children.isEmpty()) {
                ((Tab) control).activeTab(children.getString(0));
            }
            if (item.containsKey("visible")) {
                visible.put(item.getString("key"), item.getBoolean("visible"));
            }
        }
        JSONArray fields = metadata.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (fields.getJSONObject(i).containsKey("visible")) {
                visible.put(fields.getJSONObject(i).getString("key"), fields.getJSONObject(i).getBoolean("visible"));
            }
        }
        for (IDataEntityProperty property : type.getAllFields().values()) {
            if (!controls.containsKey(property.getName())) {
                add(property.getName(), property instanceof OrgProp ? new OrgEdit() : property instanceof BasedataProp ? new BasedataEdit()
                        : property instanceof MulBasedataProp ? new MulBasedataEdit()
                        : property instanceof MulComboProp ? new MulComboEdit()
                        : property instanceof ComboProp ? new ComboEdit() : new FieldEdit());
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && !controls.containsKey(property.getName())) {
                add(property.getName(), new EntryGrid());
            }
        }
    }

    /** A control of a type that another stand-in package supplies (e.g. "kd.bos.form.control.ProgressBar"), else a panel. */
    private static Control newControl(String controlType) {
        if (controlType != null && controlType.contains(".")) {
            try {
                return (Control) Class.forName(controlType).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Unknown control type " + controlType, e);
            }
        }
        return new Container();
    }

    private void add(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    /**
     * Runs one request of the host: fresh plug-ins, initialize, registerListener, then the event. A request made
     * inside another one (an event that clicks a tree node, say) reuses the plug-ins of the outer one.
     */
    public void request(Runnable event) {
        if (requestDepth > 0) {
            event.run();
            return;
        }
        requestDepth++;
        try {
            controls.values().forEach(Control::clearListeners);
            plugins = createPlugins();
            each(p -> p.setView(this));
            each(AbstractFormPlugin::initialize);
            EventObject e = new EventObject(this);
            each(p -> p.registerListener(e));
            event.run();
        } finally {
            requestDepth--;
            ThreadCache.clear();
        }
    }

    /** The plug-in classes of the form: those of its metadata, then those added to its show parameter. */
    protected List<String> pluginClassNames() {
        List<String> classNames = new ArrayList<>();
        JSONArray names = metadata.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            classNames.add(names.getString(i));
        }
        classNames.addAll(showParameter.getCustPlugins());
        return classNames;
    }

    private List<AbstractFormPlugin> createPlugins() {
        List<String> classNames = pluginClassNames();
        List<AbstractFormPlugin> created = new ArrayList<>();
        for (String className : classNames) {
            try {
                created.add((AbstractFormPlugin) Class.forName(className.trim()).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the plug-in " + className, e);
            }
        }
        return created;
    }

    /** Hands an event to every plug-in of the current request. */
    public void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** The plug-in of the current request with that class name, or null. */
    private AbstractFormPlugin plugin(String className) {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IDataModel.class || type.isInstance(model)) {
            return (T) model;
        }
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IClientViewProxy.class) {
            // This stub handles only a "closeWindow" action whose parameter is a map, and it
            // closes the named page at once without beforeClosed or close callbacks. On the
            // platform, an action added here is queued and sent to the client. Any other action is
            // dropped here.
            return (T) (IClientViewProxy) (actionName, param) -> {
                if ("closeWindow".equals(actionName) && param instanceof Map) {
                    FormView target = PAGES.get(String.valueOf(((Map<?, ?>) param).get("pageId")));
                    if (target != null) {
                        target.dispose();
                    }
                }
            };
        }
        return null;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public IFormView getParentView() {
        return getView(showParameter.getParentPageId());
    }

    /** Shows a form: again if its page is open, else a new view; in a container it takes the place of the form there. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (PAGES.containsKey(parameter.getPageId())) {
            messages.add("[shown again] " + parameter.getFormId() + " page " + parameter.getPageId());
            return;
        }
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            String previous = containers.get(parameter.getOpenStyle().getTargetKey());
            if (previous != null && PAGES.containsKey(previous)) {
                PAGES.get(previous).dispose();
            }
            containers.put(parameter.getOpenStyle().getTargetKey(), parameter.getPageId());
        }
        shownPageIds.add(parameter.getPageId());
        messages.add("[shown] " + parameter.getFormId() + " (" + parameter.getOpenStyle().getShowType()
                + (parameter.getOpenStyle().getTargetKey() == null ? "" : " in " + parameter.getOpenStyle().getTargetKey())
                + ") page " + parameter.getPageId());
        open(parameter, this);
    }

    public List<String> getShownPageIds() {
        return shownPageIds;
    }

    /** The page id of the form shown in a container of this view, or null. */
    public String getContainerPageId(String containerKey) {
        return containers.get(containerKey);
    }

    /** Closes the page: beforeClosed may keep it open; else the opener's plug-in named by the close callback hears it. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        request(() -> each(p -> p.beforeClosed(before)));
        if (before.isCancel()) {
            return;
        }
        dispose();
        FormView parent = (FormView) getParentView();
        if (parent != null && returnData != null) {
            parent.messages.add("[returned from " + getEntityId() + "] " + returnData);
        }
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.request(() -> {
                AbstractFormPlugin target = parent.plugin(callBack.getClassName());
                if (target != null) {
                    target.closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
                }
            });
        }
    }

    /** Drops the page and the pages shown from it, without events. */
    public void dispose() {
        PAGES.remove(getPageId());
        for (String child : new ArrayList<>(shownPageIds)) {
            FormView view = PAGES.get(child);
            if (view != null) {
                view.dispose();
            }
        }
    }

    public boolean isClosed() {
        return !PAGES.containsKey(getPageId());
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    /**
     * Does nothing in this stub, unlike the platform, where it pushes the current model values and
     * control states to the client page. Here, changes are only seen through the model and the
     * visible and enabled maps.
     */
    @Override
    public void updateView() {
    }

    /**
     * Ignores the key and does nothing in this stub, unlike the platform, which refreshes that one
     * control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Ignores its arguments in this stub, unlike the platform, which sends the changed control
     * metadata to the client. So no property set here, such as a caption, reaches any control
     * state read by the runner.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> controlMetadata) {
    }

    /**
     * Does nothing in this stub, unlike the platform, which passes the pending client actions of
     * the given view on to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Runs an operation: beforeDoOperation (which may cancel it), the operation, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        OperationResult result = new OperationResult();
        request(() -> {
            Object source = "save".equals(operationKey) ? new Save(operationKey) : this;
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, operationKey);
            each(p -> p.beforeDoOperation(before));
            if (before.isCancel() || "save".equals(operationKey) && !mustInputFilled()) {
                result.setSuccess(false);
                return;
            }
            doOperation(operationKey, result);
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operationKey, result);
            each(p -> p.afterDoOperation(after));
            if ("save".equals(operationKey) && result.isSuccess() && result.isShowMessage()) {
                messages.add("[success] 保存成功。");
            }
        });
        return result;
    }

    /** The host's check before a save: each empty field that its property or its edit marks must-input is named, and the save stops. */
    private boolean mustInputFilled() {
        Set<String> empty = new LinkedHashSet<>();
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            Object value = model.getValue(property.getName());
            Control control = controls.get(property.getName());
            boolean edit = control instanceof FieldEdit && ((FieldEdit) control).isMustInput();
            if ((edit || FieldRuleHelper.isMustInput(model.getDataEntityType(), model.getDataEntity(), property.getName()))
                    && (StringUtils.isBlank(value) || value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                empty.add(property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue());
            }
        }
        empty.forEach(caption -> messages.add("[error] 请填写“" + caption + "”。"));
        return empty.isEmpty();
    }

    /**
     * The work of an operation: "save" saves the model (a parameter form's through the module's writer, a bill's
     * through the save service); "newentry:<entry>" adds a row to the
     * entry and "deleteentry:<entry>" deletes its current row; "donothing" does nothing. An operation named in the
     * metadata's "operationTypes" does the work of the kind given there.
     */
    protected void doOperation(String operationKey, OperationResult result) {
        JSONObject types = metadata.getJSONObject("operationTypes");
        String[] operation = (types != null && types.containsKey(operationKey) ? types.getString(operationKey) : operationKey).split(":");
        if ("save".equals(operationKey) && model instanceof ParameterModel) {
            ((ParameterModel) model).save();
        } else if ("save".equals(operationKey) && model.getDataEntityType().getAlias() != null) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
        } else if ("newentry".equals(operation[0])) {
            model.setEntryCurrentRowIndex(operation[1], model.createNewEntryRow(operation[1]));
        } else if ("deleteentry".equals(operation[0]) && model.getEntryRowCount(operation[1]) > 0) {
            model.deleteEntryRows(operation[1], new int[]{model.getEntryCurrentRowIndex(operation[1])});
        }
    }

    /** The operation a toolbar item runs after its click ("operations" of the toolbar in the metadata), or null. */
    public String getItemOperation(String toolbarKey, String itemKey) {
        JSONArray items = metadata.getJSONArray("controls");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (toolbarKey.equals(item.getString("key")) && item.getJSONObject("operations") != null) {
                return item.getJSONObject("operations").getString(itemKey);
            }
        }
        return null;
    }

    @Override
    public void showFieldTips(List<FieldTip> fieldTips) {
        for (FieldTip tip : fieldTips) {
            messages.add("[field tip] " + tip.getFieldKey() + ": " + tip.getMsg());
        }
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("[tip] " + message);
    }

    /**
     * The time argument is ignored in this stub, unlike the platform, where it sets how long the
     * tip stays shown.
     */
    @Override
    public void showTipNotification(String message, Integer time) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("[success] " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("[error] " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("[message] " + message);
    }

    @Override
    public void showErrMessage(String message, String detail) {
        // The detail is dropped in this stub, unlike the platform, where the error box can show
        // it.
        messages.add("[error message] " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("[confirm " + options + "] " + message);
        pendingConfirm = listener;
        pendingConfirmOptions = options;
    }

    /** The user's answer to the open confirm: OK counts as Yes. The plug-in named by its listener hears it. */
    public void answerConfirm(boolean yes) {
        ConfirmCallBackListener listener = pendingConfirm;
        MessageBoxOptions options = pendingConfirmOptions;
        pendingConfirm = null;
        if (listener == null) {
            return;
        }
        MessageBoxResult result = yes ? MessageBoxResult.Yes : options == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        request(() -> {
            AbstractFormPlugin target = plugin(listener.getClassName());
            if (target != null) {
                target.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
            }
        });
    }

    /** The messages shown so far (notifications, tips, confirms, shown forms); the runner prints and clears them. */
    public List<String> getMessages() {
        return messages;
    }
}
