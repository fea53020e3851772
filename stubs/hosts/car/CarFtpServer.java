// Stand-in for the car's FTP server (a device that is not rebuilt here): the served Apache
// FtpServer on 127.0.0.1 port 21, user root with an empty password, rooted in a directory that
// stands for the car's file system. Its one added command is SITE CHMOD, which the package lacks.
package car;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.impl.LocalizedFtpReply;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class CarFtpServer implements AutoCloseable {
  public final File root;
  private final FtpServer server;

  public CarFtpServer(File root) throws FtpException {
    this.root = root;
    new File(root, "var/paper").mkdirs();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(21);
    factory.addListener("default", listener.createListener());
    CommandFactoryFactory commands = new CommandFactoryFactory();
    commands.addCommand("SITE_CHMOD", new Chmod());
    factory.setCommandFactory(commands.createCommandFactory());
    BaseUser user = new BaseUser();
    user.setName("root");
    user.setPassword("");
    user.setHomeDirectory(root.getAbsolutePath());
    user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
    factory.getUserManager().save(user);
    server = factory.createServer();
    server.start();
  }

  @Override
  public void close() {
    server.stop();
  }

  /** SITE CHMOD <octal> <path>: sets the file's POSIX permissions and answers 200. */
  private static final class Chmod extends AbstractCommand {
    @Override
    public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request)
        throws IOException, FtpException {
      session.resetState();
      String[] parts = request.getArgument().split(" ", 3);
      try {
        int mode = Integer.parseInt(parts[1], 8);
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values();
        for (int index = 0; index < 9; index++) if ((mode & (0400 >> index)) != 0) permissions.add(all[index]);
        File file = (File) session.getFileSystemView().getFile(parts[2]).getPhysicalFile();
        Files.setPosixFilePermissions(file.toPath(), permissions);
        session.write(LocalizedFtpReply.translate(session, request, context, FtpReply.REPLY_200_COMMAND_OKAY, "SITE", "chmod"));
      } catch (RuntimeException | IOException error) {
        session.write(LocalizedFtpReply.translate(session, request, context, FtpReply.REPLY_550_REQUESTED_ACTION_NOT_TAKEN, "SITE", error.toString()));
      }
    }
  }
}
