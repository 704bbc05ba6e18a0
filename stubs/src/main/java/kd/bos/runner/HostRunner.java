// Stand-in for the host program: opens a form by number and then reads typed commands from standard input, one
// host event each, printing what a user would see. "help" lists the commands.
package kd.bos.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.param.groupcontrol.GroupControlConfig;
import kd.bos.form.plugin.param.groupcontrol.GroupControlUtil;
import kd.bos.form.plugin.param.groupcontrol.SelectParam;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mq.MessagePublisher;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.org.event.AbstractOrgChangeEventServicePlugin;
import kd.bos.org.model.OrgChangeCheckReport;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class HostRunner {

    private static final String HELP = String.join("\n",
            "open <form> [key=value ...]   open a form with custom params",
            "openin <app> <form> [k=v ...] open a form from the home page of an app (by number; - for none)",
            "show                          show the current form",
            "set <field> <value> [row]     enter a field value (value - for empty: a text field's empty text)",
            "addrow <entry>                add a row to an entry grid",
            "delrow <entry> <row>          delete a row of an entry grid",
            "row <entry> <row>             click a row of an entry grid",
            "f7 <field> [row]              open the F7 list of a basedata field",
            "f7 <filter grid> <field>      open the F7 list of a basedata field of a filter grid",
            "click <control>               click a button or label (a disabled one takes no click)",
            "item <toolbar> <item>         click a toolbar item (a disabled one takes no click)",
            "node <tree> <node id>         click a tree node",
            "expand <tree> <node id>       expand a tree node",
            "check <tree> <node id> [off]  check (or uncheck) a tree node",
            "remove <selected list> [id]   remove an item from a selected list (all of them without an id)",
            "poll <progress bar>           one poll of a running progress bar, a second after the command",
            "tasks                         list the background tasks",
            "task [task id]                click a task in the task list (the last one when no id)",
            "orgevent <plug-in class> <variables json>  send an org change event to a plug-in",
            "selectparams [id ...]         choose those parameters in bos_param_gc_paramselect and close it",
            "upgrade <class>               run an upgrade service as the host does after its SQL",
            "filter <grid> <field> <compare> <value>  add a row to a filter grid's condition",
            "search <search box> <text>    press Enter in a search box",
            "tab <tab> <page>              select a tab page",
            "op <operation>                run an operation",
            "confirm yes|no                answer the open confirm",
            "pick <id> [id ...]            pick rows in the current list",
            "close                         close the current form",
            "views                         list the open forms",
            "switch <page id or form>      go to another open form",
            "sql <statement>               run SQL (a SELECT prints its rows)",
            "quit");

    private final PrintStream out;
    private FormView current;
    private final Set<String> followed = new HashSet<>();

    public HostRunner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        HostRunner runner = new HostRunner(out);
        if (args.length > 0) {
            runner.execute("open " + String.join(" ", args));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("quit")) {
                break;
            }
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                out.println("> " + line.trim());
                runner.execute(line.trim());
            }
        }
    }

    public FormView getCurrent() {
        return current;
    }

    /** Runs one command; an error is printed, as the host shows it, and the session goes on. */
    public void execute(String line) {
        String[] words = line.split("\\s+");
        int logged = LogServiceImpl.getLogs().size();
        int published = MessagePublisher.getPublished().size();
        try {
            run(words, line);
        } catch (RuntimeException e) {
            out.println("  [failed] " + e);
        }
        printMessages();
        List<AppLogInfo> logs = LogServiceImpl.getLogs();
        for (AppLogInfo log : logs.subList(logged, logs.size())) {
            String name = log.getOpName();
            String text = log.getOpDescription();
            if (log instanceof OpLogAppInfo) {
                OpLogAppInfo opLog = (OpLogAppInfo) log;
                name = name == null || name.isEmpty() ? opLog.getOpKey() : name;
                text = opLog.getKeyWord() == null || opLog.getKeyWord().isEmpty() ? text : opLog.getKeyWord();
            }
            out.println("  [op log] " + name + " " + log.getBizObjID() + ": " + text);
        }
        for (MessagePublisher.Message message : MessagePublisher.getPublished().subList(published, MessagePublisher.getPublished().size())) {
            out.println("  [mq " + message.region() + "/" + message.queue() + "] " + message.body());
        }
    }

    private void run(String[] words, String line) {
        switch (words[0]) {
            case "open":
            case "openin":
                int first = "open".equals(words[0]) ? 1 : 2;
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(words[first]);
                for (int i = first + 1; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    parameter.setCustomParam(pair[0], pair.length > 1 ? pair[1] : "");
                }
                if (first == 2) {
                    String app = "-".equals(words[1]) ? null : words[1];
                    FormShowParameter home = new FormShowParameter();
                    home.setFormId("bos_apphome");
                    home.setAppId(app);
                    home.setCustomParam("appid", app);
                    parameter.setAppId(app);
                    FormView.open(home, null).showForm(parameter);
                    current = FormView.getPages().get(parameter.getPageId());
                    followed.add(parameter.getPageId());
                } else {
                    current = FormView.open(parameter, null);
                }
                out.println("  opened " + current.getEntityId() + " page " + current.getPageId());
                break;
            case "show":
                show();
                break;
            case "set":
                Object value = !"-".equals(words[2]) ? words[2] : current.getModel().getProperty(words[1]) instanceof TextProp ? "" : null;
                current.request(() -> {
                    if (words.length > 3) {
                        focusRow(words[1], Integer.parseInt(words[3]));
                        current.getModel().setValue(words[1], value, Integer.parseInt(words[3]));
                    } else {
                        current.getModel().setValue(words[1], value);
                    }
                });
                break;
            case "addrow":
                current.request(() -> current.getModel().createNewEntryRow(words[1]));
                break;
            case "delrow":
                current.request(() -> current.getModel().deleteEntryRows(words[1], new int[]{Integer.parseInt(words[2])}));
                break;
            case "row":
                EntryGrid grid = (EntryGrid) control(words[1]);
                current.request(() -> grid.entryRowClick(Integer.parseInt(words[2])));
                break;
            case "selectparams":
                selectParams(Arrays.asList(words).subList(1, words.length));
                break;
            case "upgrade":
                PermissionServiceHelper.getUpgradedPermItems().clear();
                // The version and script arguments are fixed here, whereas the host passes those
                // of the upgrade it has just run.
                UpgradeResult result = HostRunner.<IUpgradeService>instance(words[1]).afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql");
                out.println("  [" + (result.isSuccess() ? "success" : "failed") + ", " + result.getEl() + "] " + result.getLog()
                        + (result.getErrorInfo() == null ? "" : " " + result.getErrorInfo()));
                PermissionServiceHelper.getUpgradedPermItems().forEach(item -> out.println("  moved " + item));
                break;
            case "f7":
                if (current.getControl(words[1]) instanceof FilterGrid) {
                    ListView.openFilterF7(current, current.getControl(words[1]), words[2]);
                } else {
                    ListView.openF7(current, words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
                }
                break;
            case "click":
                Control control = control(words[1]);
                if (enabled(words[1])) {
                    current.request(control::click);
                }
                break;
            case "item":
                Toolbar toolbar = (Toolbar) control(words[1]);
                if (enabled(words[1]) && enabled(words[2])) {
                    current.request(() -> toolbar.itemClick(words[2]));
                }
                break;
            case "node":
                TreeView tree = (TreeView) control(words[1]);
                current.request(() -> tree.userClick(words[2]));
                break;
            case "expand":
                TreeView expanded = (TreeView) control(words[1]);
                current.request(() -> expanded.userExpand(words[2]));
                break;
            case "check":
                TreeView checked = (TreeView) control(words[1]);
                current.request(() -> checked.userCheck(words[2], words.length < 4 || !"off".equals(words[3])));
                break;
            case "remove":
                F7SelectedList selectedList = (F7SelectedList) control(words[1]);
                current.request(() -> selectedList.remove(words.length > 2 ? words[2] : null));
                break;
            case "poll":
                ProgressBar bar = (ProgressBar) control(words[1]);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                current.request(bar::poll);
                out.println("  " + bar.describe());
                break;
            case "tasks":
                for (String taskId : TaskClientProxy.getTasks().keySet()) {
                    TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
                    out.println("  " + taskId + ": " + task.getProgress() + "%" + (task.isTaskEnd() ? " ended" : " running"));
                }
                break;
            case "task":
                List<String> taskIds = new ArrayList<>(TaskClientProxy.getTasks().keySet());
                String clickedId = words.length > 1 ? words[1] : taskIds.get(taskIds.size() - 1);
                TaskClientProxy.ClientTask clientTask = TaskClientProxy.getTasks().get(clickedId);
                AbstractTaskClick taskClick = instance(clientTask.getJobFormInfo().getClickClassName());
                taskClick.init(clickedId, clientTask.getJobFormInfo(), current);
                taskClick.click(new ClickEventArgs(current));
                break;
            case "orgevent":
                AbstractOrgChangeEventServicePlugin plugin = instance(words[1]);
                OrgChangeCheckReport report = plugin.handleEvent(new KDBizEvent(line.substring(line.indexOf(words[1]) + words[1].length()).trim()));
                out.println("  [" + report.getCheckStatus() + "] " + report.getCheckResult());
                break;
            case "filter":
                FilterGrid filterGrid = (FilterGrid) control(words[1]);
                filterGrid.addRow(words[2], words[3], words.length > 4 ? words[4] : "");
                break;
            case "search":
                Search search = (Search) control(words[1]);
                String text = line.substring(line.indexOf(words[1]) + words[1].length()).trim();
                current.request(() -> search.search(text));
                break;
            case "tab":
                Tab tab = (Tab) control(words[1]);
                current.request(() -> tab.tabSelected(words[2]));
                break;
            case "op":
                out.println("  " + (current.invokeOperation(words[1]).isSuccess() ? "done" : "not done"));
                break;
            case "confirm":
                current.answerConfirm("yes".equalsIgnoreCase(words[1]) || "ok".equalsIgnoreCase(words[1]));
                break;
            case "pick":
                FormView list = current;
                ((ListView) list).pick(Arrays.asList(words).subList(1, words.length));
                current = (FormView) list.getParentView();
                break;
            case "close":
                current.close();
                break;
            case "views":
                for (FormView view : FormView.getPages().values()) {
                    out.println("  " + (view == current ? "* " : "  ") + view.getEntityId() + " page " + view.getPageId());
                }
                break;
            case "switch":
                current = find(words[1]);
                out.println("  now on " + current.getEntityId());
                break;
            case "sql":
                sql(line.substring(3).trim());
                break;
            default:
                out.println(HELP);
        }
        followNewPage();
    }

    /** A form opened in a new tab or a dialog takes the user there, as in the browser; a closed one back to its opener. */
    private void followNewPage() {
        while (current != null && current.isClosed()) {
            current = (FormView) current.getParentView();
        }
        if (current == null) {
            return;
        }
        List<String> shown = current.getShownPageIds();
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormView view = FormView.getPages().get(shown.get(i));
            if (view != null && view.getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer
                    && followed.add(view.getPageId())) {
                current = view;
                out.println("  now on " + view.getEntityId() + " page " + view.getPageId());
                return;
            }
        }
    }

    /** A new instance of a class named in a command or a task (a task click, an event plug-in, an upgrade service). */
    @SuppressWarnings("unchecked")
    private static <T> T instance(String className) {
        try {
            return (T) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The select-parameters dialog of group control has no plug-in: as the user's choice, it returns the chosen ids
     * with the parameters (from its "metaDataParam") added and removed against its "selectedFields", and their order.
     * An added parameter carries the value and locks of the org in its "appParam" (that org, then its superiors from
     * the top), worked out with the module's GroupControlUtil as the console does for the org's stored rows.
     */
    private void selectParams(List<String> chosen) {
        FormShowParameter parameter = current.getFormShowParameter();
        JSONObject params = JSON.parseObject((String) parameter.getCustomParam("metaDataParam"));
        AppParam appParam = JSON.parseObject((String) parameter.getCustomParam("appParam"), AppParam.class);
        DynamicObjectCollection rows = GroupControlUtil.getParamDynamicObjects(appParam);
        Map<Long, GroupControlConfig> configs = GroupControlUtil.getParamGroupControlConfig(appParam, rows);
        Map<Long, Map<String, Object>> values = GroupControlUtil.getOrgParamValueMap(appParam, rows);
        Long orgId = appParam.getOrgIds().get(0);
        List<Long> superiors = new ArrayList<>(appParam.getOrgIds().subList(1, appParam.getOrgIds().size()));
        Map<Long, Set<String>> superiorLocks = GroupControlUtil.getParentLockMap(configs, superiors);
        Set<String> lockedAbove = GroupControlUtil.getParentLockSet(superiorLocks);
        Collections.reverse(superiors);
        String selected = (String) parameter.getCustomParam("selectedFields");
        List<String> before = selected == null || selected.isEmpty() ? List.of() : Arrays.asList(selected.split(","));
        JSONArray added = new JSONArray();
        JSONArray removed = new JSONArray();
        JSONObject indexes = new JSONObject();
        for (int i = 0; i < chosen.size(); i++) {
            if (!params.containsKey(chosen.get(i))) {
                throw new IllegalArgumentException("No parameter " + chosen.get(i) + " in " + params.keySet());
            }
            indexes.put(chosen.get(i), i);
            if (!before.contains(chosen.get(i))) {
                SelectParam param = params.getObject(chosen.get(i), SelectParam.class);
                String fieldKey = param.getFieldKey();
                param.setValue(GroupControlUtil.getShowValue(fieldKey, values.getOrDefault(orgId, new HashMap<>()), values, superiors, superiorLocks));
                param.setOrgGcControl(configs.get(orgId).getLockFieldMap().getOrDefault(fieldKey, false));
                param.setParentOrgGcControl(lockedAbove.contains(fieldKey));
                param.setSyncParams(configs.get(orgId).getSelectParamConfig().getSyncParams().getOrDefault(fieldKey, false));
                added.add(param);
            }
        }
        before.stream().filter(id -> !chosen.contains(id)).forEach(id -> removed.add(params.get(id)));
        JSONObject data = new JSONObject();
        data.put("selectedFields", String.join(",", chosen));
        data.put("newSelectParamList", added.toJSONString());
        data.put("delSelectParamList", removed.toJSONString());
        data.put("indexMap", indexes.toJSONString());
        current.returnDataToParent(data.toJSONString());
        current.close();
    }

    /** Editing a cell of an entry row first makes that row the current one, as a click in the grid does. */
    private void focusRow(String fieldKey, int row) {
        for (IDataEntityProperty property : current.getModel().getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(fieldKey) != null) {
                current.getModel().setEntryCurrentRowIndex(property.getName(), row);
            }
        }
    }

    private FormView find(String pageOrForm) {
        FormView found = null;
        for (FormView view : FormView.getPages().values()) {
            if (view.getPageId().equals(pageOrForm) || view.getEntityId().equals(pageOrForm)) {
                found = view;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("No open form " + pageOrForm);
        }
        return found;
    }

    /** Whether the control (a button, a toolbar or its item) takes clicks; the runner says so when it does not. */
    private boolean enabled(String key) {
        if (!current.isEnabled(key)) {
            out.println("  " + key + " is disabled");
        }
        return current.isEnabled(key);
    }

    private Control control(String key) {
        Control control = current.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("No control " + key + " on " + current.getEntityId());
        }
        return control;
    }

    private void sql(String statement) {
        if (statement.toUpperCase().startsWith("SELECT")) {
            for (DynamicObject row : ORM.rows(statement, new ArrayList<>(), null)) {
                out.println("  " + values(row));
            }
        } else {
            out.println("  " + DB.update(DBRoute.base, statement, null) + " row(s)");
        }
    }

    private void printMessages() {
        for (FormView view : new ArrayList<>(FormView.getPages().values())) {
            for (String message : view.getMessages()) {
                out.println("  " + view.getEntityId() + ": " + message);
            }
            view.getMessages().clear();
        }
    }

    /** The form as a user sees it: its visible controls and their values, its trees, tabs and lists. */
    private void show() {
        if (current == null) {
            out.println("  no form is open");
            return;
        }
        out.println("  " + current.getEntityId() + " \"" + current.getFormShowParameter().getFormConfig().getCaption()
                + "\" page " + current.getPageId());
        DynamicObject data = current.getModel().getDataEntity();
        for (Map.Entry<String, Control> entry : current.getControls().entrySet()) {
            String key = entry.getKey();
            if (!current.isVisible(key)) {
                continue;
            }
            String state = current.isEnabled(key) ? "" : " (disabled)";
            if (data != null && data.containsProperty(key) && !(data.getDataEntityType().getProperty(key) instanceof DynamicCollectionProperty)) {
                String items = entry.getValue().describe();
                out.println("    " + key + " = " + text(data.get(key)) + state + (items == null ? "" : " (" + items + ")"));
            } else if (data != null && data.containsProperty(key)) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(key);
                out.println("    " + key + ": " + rows.size() + " row(s)" + state);
                for (int i = 0; i < rows.size(); i++) {
                    out.println("      " + i + ": " + values(rows.get(i)));
                    for (IDataEntityProperty sub : rows.get(i).getDataEntityType().getProperties()) {
                        if (sub instanceof EntryProp) {
                            for (DynamicObject subRow : rows.get(i).getDynamicObjectCollection(sub.getName())) {
                                out.println("         " + sub.getName() + ": " + values(subRow));
                            }
                        }
                    }
                }
            } else if (entry.getValue().describe() != null) {
                out.println("    " + key + ": " + entry.getValue().describe() + state);
            } else if (!state.isEmpty()) {
                out.println("    " + key + state);
            }
        }
        List<String> hidden = new ArrayList<>();
        for (String key : current.getControls().keySet()) {
            if (!current.isVisible(key)) {
                hidden.add(key);
            }
        }
        if (!hidden.isEmpty()) {
            out.println("    hidden: " + String.join(", ", hidden));
        }
        for (String pageId : current.getShownPageIds()) {
            FormView child = FormView.getPages().get(pageId);
            if (child != null) {
                out.println("    shows " + child.getEntityId() + " page " + pageId);
            }
        }
        if (current instanceof ListView) {
            ListView list = (ListView) current;
            for (DynamicObject row : list.getRows()) {
                out.println("    row " + row.getPkValue() + ": " + list.cells(row));
            }
        }
    }

    private static String values(DynamicObject row) {
        StringBuilder text = new StringBuilder();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            if (property instanceof DynamicSimpleProperty || property instanceof DynamicComplexProperty) {
                text.append(text.length() == 0 ? "" : ", ").append(property.getName()).append('=').append(text(row.get(property)));
            }
        }
        return text.toString();
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.containsProperty("name") ? ref.getString("name") + " (" + ref.getPkValue() + ")" : String.valueOf(ref.getPkValue());
        }
        return String.valueOf(value);
    }
}
