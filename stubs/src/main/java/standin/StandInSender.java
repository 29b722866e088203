// Stand-in server: a command sender that keeps every message it receives as plain text (colours dropped),
// and the newest one as a Component.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public abstract class StandInSender implements CommandSender {
    protected final StandInServer server;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile Component lastComponent;

    StandInSender(StandInServer server) {
        this.server = server;
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Every message received so far, oldest first, as plain text. */
    public List<String> messages() {
        return new ArrayList<>(messages);
    }

    /** The newest message, or null. */
    public String lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The newest message as a Component (click events and colours kept), or null. */
    public Component lastComponent() {
        return lastComponent;
    }

    public void clearMessages() {
        messages.clear();
        lastComponent = null;
    }

    /** All Adventure sendMessage variants end here. */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        lastComponent = message;
        receive(plain(message));
    }

    @Override
    public void sendMessage(String message) {
        lastComponent = LegacyComponentSerializer.legacySection().deserialize(message == null ? "" : message);
        receive(plain(lastComponent));
    }

    private void receive(String text) {
        messages.add(text);
        for (String line : text.split("\n", -1)) {
            echo(line);
        }
    }

    /** Shows one received line on the server's output (or not). */
    abstract void echo(String line);
}
