// Stand-in server for the Paper host: the console as a command sender; what it receives is printed as [console] lines.
package standin.server;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

public final class ConsoleSender implements ConsoleCommandSender {

    @Override
    public void sendMessage(String message) {
        Out.line("console", message);
    }

    @Override
    public void sendMessage(Component message) {
        Out.line("console", Out.plain(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
