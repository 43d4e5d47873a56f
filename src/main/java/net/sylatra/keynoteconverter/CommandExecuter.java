package net.sylatra.keynoteconverter;

public class CommandExecuter {
	String[] command;
	
	/**
	 * 実行するコマンドを指定する。
	 * 
	 * @param command コマンドとその引数
	 */
	public CommandExecuter(String[] command) {
		this.command = command;
	}
	
	/**
	 * コマンドを実行し、終了するまで待つ。
	 * 
	 * @return コマンドの終了コード、実行できなかった時は-1
	 */
	public int doCommand() {
		try {
			// The process shares this program's standard streams, so its messages are shown
			// and it never blocks on a full pipe.
			Process process = new ProcessBuilder(command).inheritIO().start();
			return process.waitFor();
		} catch (Exception e) {
			// A command that cannot be started, or a wait that throws, yields -1 rather than an
			// exception.
			return -1;
		}
	}
}
