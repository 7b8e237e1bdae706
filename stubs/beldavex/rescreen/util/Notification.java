// Stand-in for the beldavex.rescreen UI framework (outside code): a notification, shown on the console.
package beldavex.rescreen.util;

public class Notification {
    public enum Type { INFO }

    private String message = "";
    private String description = "";

    public Update update() {
        return new Update();
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    /** Changes take effect together on commit. */
    public class Update {
        private String message = Notification.this.message;
        private String description = Notification.this.description;
        private Type type = Type.INFO;

        public Update message(String message) {
            this.message = message;
            return this;
        }

        public Update description(String description) {
            this.description = description;
            return this;
        }

        public Update type(Type type) {
            this.type = type;
            return this;
        }

        public void commit() {
            Notification.this.message = message;
            Notification.this.description = description;
            System.out.println("[" + type + "] " + message + " - " + description);
        }
    }
}
