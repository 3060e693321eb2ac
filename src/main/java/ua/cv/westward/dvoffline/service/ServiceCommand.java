/*
 * Maps one-character command codes to task classes, so a command can travel as a single char in an
 * Intent extra and be turned into a task class by WorkerService. fromValue scans the constants in
 * order and throws IllegalArgumentException for a code that none of them uses, such as '?'.
 */
package ua.cv.westward.dvoffline.service;

public enum ServiceCommand {
    REFRESH_SECTION('S', RefreshSectionTask.class),
    REFRESH_SECTIONS('Z', RefreshSectionsTask.class),
    UPDATE_CATEGORIES('C', UpdateCategoriesTask.class),
    UPDATE_NEWS('N', NewsMessagesTask.class),
    SYNC_MAILBOX('B', SyncMailboxTask.class),
    SYNC_MAILBOXES('M', SyncMailboxesTask.class),
    AUTHORISATION('A', AuthorisationTask.class),
    ERASE_ARTICLES('E', EraseArticlesTask.class),
    CLEANUP_ARTICLES('D', CleanupArticlesTask.class),
    UPDATE_FORUMS('F', UpdateForumsTask.class);

    /**
     * Codes must stay unique, because fromValue returns the first constant in declaration order
     * whose code matches.
     */
    private final char code;
    private final Class<? extends AbstractServiceTask> task;

    ServiceCommand(char code, Class<? extends AbstractServiceTask> task) {
        this.code = code;
        this.task = task;
    }

    public static ServiceCommand fromValue(char value) {
        for (ServiceCommand cmd : values()) {
            if (cmd.code == value) {
                return cmd;
            }
        }
        throw new IllegalArgumentException("Unknown service command " + value);
    }

    public char toValue() {
        return code;
    }

    public Class<? extends AbstractServiceTask> getTask() {
        return this.task;
    }
}
