/*
 * Writes plain text files and builds Keynote documents from an outline. writeTo encodes a string
 * as UTF-8 into a file. writeToAsKeynote uses /bin/cp to copy a theme bundle from Keynote's theme
 * folder into the target's parent directory, then renames the copy to the target path. It then
 * rewrites the copy's presentation.apxl, putting generated slide XML where the last empty
 * slide-list tag was. The setters change shared static state: writeToAsKeynote reads
 * changeSlideLevel, but takes its theme as a parameter. Both writers report failure through
 * negative return codes instead of throwing.
 */
package net.sylatra.keynoteconverter;

import com.apple.cocoa.foundation.NSArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {
	/**
	 * 文字列をファイルに書き出す。
	 * 
	 * @param filePath 出力ファイル名
	 * @param contents 出力内容
	 * @return 成功時は0、失敗時は-1
	 */
	public static int writeTo(String filePath, String contents) {
		int rVal = 0;
		// Try-with-resources closes the stream, and any exception, such as an unwritable path,
		// becomes -1.
		try (FileOutputStream outSt = new FileOutputStream(new File(filePath))) {
			outSt.write(contents.getBytes("utf-8"));
			outSt.close();
		} catch (Exception e) {
			return -1;
		}
		return rVal;
	}
	
	static String keynoteThemePath = "/Applications/Keynote.app/Contents/Resources/Themes/";
	static String theme = "06_Parchment_8x6.kth";
	/**
	 * Outline items at or above this depth (a level number no greater than it) start a new slide,
	 * and deeper items become bullets on the current slide.
	 */
	static int changeSlideLevel = 1;
	
	public static void setTheme(String theme) {
		FileUtils.theme = theme;
		System.out.println("## Set theme to: " + FileUtils.theme);
	}
	
	public static void setChangeSlideLevel(int level) {
		FileUtils.changeSlideLevel = level;
		System.out.println("## Set level to: " + level);
	}
	
	
	/**
	 * Keynote形式のファイルに書き出す。
	 * 
	 * @param filePath　書き出し先ファイル
	 * @param theme　使用するテーマ名
	 * @param contents　内容
	 * @return 成功時は0、作業用ディレクトリが既に存在する場合は-10、テーマのコピーかテンプレート読み込み失敗時は-11、
	 *         スライドリストが見つからない場合は-12、書き込み失敗時は-1
	 */
	public static int writeToAsKeynote(String filePath, String theme, NSArray contents) {
		int rVal = 0;
		
		// Keynoteファイルのパス（中身なし）
		File keynoteDocRoot = new File(filePath);
		File keynoteDocParent = keynoteDocRoot.getAbsoluteFile().getParentFile();
		
		// The copy keeps the theme's own file name, so an existing entry with that name would
		// clash with it; this case returns -10 before anything is copied.
		File tempFile = new File(keynoteDocParent, theme);
		
		if (tempFile.exists()) {
			rVal = -10;
			return rVal;
		}
				
		
		
		String[] copyCommand = {"/bin/cp", "-R", keynoteThemePath + theme, keynoteDocParent.getPath()};
		CommandExecuter copyExec = new CommandExecuter(copyCommand);

		copyExec.doCommand();
		
		// If the copy did not produce tempFile, renameTo returns false, so a failed copy also ends
		// here.
		if (!tempFile.renameTo(keynoteDocRoot)) {
			// The copy could not become the document, so it is removed for later runs.
			(new CommandExecuter(new String[] {"/bin/rm", "-Rf", tempFile.getPath()})).doCommand();
			return -11;
		}

		
		// テンプレート読み込み
		File presentationFile = new File(keynoteDocRoot, "presentation.apxl");
		// The whole template is held in memory, so its prefix and suffix can be written back after
		// the file is truncated below.
		int tempSize = (int)presentationFile.length();
		byte[] presenTemplate = new byte[tempSize];

		try (FileInputStream  inSt = new FileInputStream(presentationFile)) {
			inSt.read(presenTemplate);
			inSt.close();
		} catch (Exception e) {
			return -11;
		}
		
		
		// 書き込み場所を探索。
		String searchString = "<slide-list/>";
		int ssLength = searchString.length();
		
		int searchPos = -1;
		
		// Scans backwards, so the last occurrence of the tag is used; if the tag is missing,
		// searchPos stays -1 and the method returns -12.
		for (int i = tempSize - ssLength; i >= 0; i--) {
			if ((new String(presenTemplate, i, ssLength)).compareTo(searchString) == 0) {
				searchPos = i;
				break;
			}				
		}
		
		if (searchPos < 0) {
			rVal = -12;
			return rVal;
		}
		
		int listCount = contents.count();

		boolean makeSummary = true;
		
		try (FileOutputStream  outSt = new FileOutputStream(presentationFile)) {
			
			outSt.write(presenTemplate, 0, searchPos);
			
			int slideCounter = 0;

			outSt.write("<slide-list>\n".getBytes());

			for (int i = 0; i < listCount; i++) {
				NSArray item = (NSArray) contents.objectAtIndex(i);
				int level = ((Integer) item.objectAtIndex(0)).intValue();
				String text = (String) item.objectAtIndex(1);
				
				// With changeSlideLevel 1, a level-1 item opens a slide and becomes its level-0
				// bullet, and a later level-3 item becomes a bullet with level 3-1+1=3.
				if (level <= FileUtils.changeSlideLevel) {
					if (slideCounter != 0) {
						
						outSt.write("\t\t\t</bullets>\n".getBytes());
						outSt.write("\t\t</slide>\n".getBytes());						
					}
					
					slideCounter++;
					
					outSt.write("\t\t<slide master-slide-id=\"master-slide-2\">\n".getBytes());
					outSt.write("\t\t\t<drawables>\n".getBytes());
					outSt.write("\t\t\t\t<body visibility=\"tracks-master\" vertical-alignment=\"tracks-master\"/>\n".getBytes());
					outSt.write("\t\t\t\t<title visibility=\"tracks-master\" vertical-alignment=\"tracks-master\"/>\n".getBytes());
					outSt.write("\t\t\t</drawables>\n".getBytes());
					outSt.write("\t\t\t<bullets>\n".getBytes());				
					outSt.write("\t\t\t\t<bullet marker-type=\"inherited\" level=\"0\">\n".getBytes());
					outSt.write(("\t\t\t\t\t<content>" + text + "</content>\n").getBytes("UTF-8"));
					outSt.write(("\t\t\t\t</bullet>\n").getBytes());

					if (makeSummary) {
						// With changeSlideLevel 2, a level-1 item followed by items at levels 2,
						// 3, 2 and 1 lists both level-2 texts as bullets of level 1 and skips the
						// level-3 item. The scan stops at the next level-1 item. Each level-2 item
						// still gets its own slide later.
						if (level < FileUtils.changeSlideLevel) {
							for (int j = i + 1; j < listCount; j++) {
								NSArray subItem = (NSArray) contents.objectAtIndex(j);
								int subLevel = ((Integer) subItem.objectAtIndex(0)).intValue();
								
								if (subLevel <= level) {
									break;
								}
								
								String subText = (String) subItem.objectAtIndex(1);
								
								if (subLevel == (level + 1)) {
									outSt.write(("\t\t\t\t<bullet marker-type=\"inherited\" level=\"").getBytes());
									outSt.write(String.valueOf(subLevel - FileUtils.changeSlideLevel + 1).getBytes());
									outSt.write(("\">\n").getBytes());
									outSt.write(("\t\t\t\t\t<content>" + subText + "</content>\n").getBytes("UTF-8"));
									outSt.write(("\t\t\t\t</bullet>\n").getBytes());				
								}
							}
						}						
					}
				} else {
					outSt.write("\t\t\t\t<bullet marker-type=\"inherited\" level=\"".getBytes());
					outSt.write(String.valueOf(level - FileUtils.changeSlideLevel + 1).getBytes());
					outSt.write(("\">\n").getBytes());
					outSt.write(("\t\t\t\t\t<content>" + text + "</content>\n").getBytes("UTF-8"));
					outSt.write(("\t\t\t\t</bullet>\n").getBytes());				
				}
			}
			// Closes the last slide, which the loop leaves open, if one was opened.
			if (slideCounter != 0) {
				outSt.write("\t\t\t</bullets>\n".getBytes());
				outSt.write("\t\t</slide>\n".getBytes());
			}
			// This filled element replaces the self-closing tag found earlier.
			outSt.write("\t</slide-list>".getBytes());

			// Resumes the template right after the matched tag, so everything before and after it
			// is kept unchanged.
			outSt.write(presenTemplate, searchPos + ssLength, tempSize - (searchPos + ssLength));
			
			outSt.close();
			
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return -1;
		}
		
		System.out.println("## Generate Keynote document successfully!");
		
		return rVal;
	}
	
}
