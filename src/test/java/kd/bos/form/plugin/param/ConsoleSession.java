package kd.bos.form.plugin.param;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kd.bos.form.FormView;
import kd.bos.runner.HostRunner;

/** Drives forms through the host runner, as a user types the commands, and keeps what it printed. */
class ConsoleSession {

    /**
     * One buffer serves the whole session, so every command's output lands here until run resets
     * it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final HostRunner runner = new HostRunner(new PrintStream(out, true, StandardCharsets.UTF_8));

    /** Runs the commands and returns what they printed. */
    String run(String... lines) {
        // Reset first so the returned text holds only these commands' output, not that of earlier
        // calls.
        out.reset();
        for (String line : lines) {
            runner.execute(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The open form with that number that was opened last. */
    FormView view(String formId) {
        // The last match in the pages map's order wins; orElseThrow raises NoSuchElementException
        // when no open page has that entity id.
        return FormView.getPages().values().stream().filter(v -> v.getEntityId().equals(formId))
                .reduce((first, last) -> last).orElseThrow();
    }

    /** The form shown in a container of the console. */
    FormView shownIn(String container) {
        return FormView.getPages().get(view("bos_param_console").getContainerPageId(container));
    }
}
