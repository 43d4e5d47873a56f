/*
 * Reads tab-indented text from standard input, turns each line into a [level, text] NSArray pair,
 * hands the outline to FileUtils.writeToAsKeynote and prints the code it returns.
 */
package net.sylatra.keynoteconverter;

import com.apple.cocoa.foundation.NSArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Example {
	/**
	 * 標準入力のアウトライン（1行1項目、先頭のタブの数がレベル）をKeynote形式で書き出し、戻り値を表示する。
	 * テーマは作業ディレクトリのstubs/Themes/から読む。
	 * 
	 * @param args 出力ファイル名、スライドにするレベル、テーマ名（省略可）
	 */
	public static void main(String[] args) throws Exception {
		FileUtils.keynoteThemePath = new File("stubs/Themes").getAbsolutePath() + "/";
		FileUtils.setChangeSlideLevel(Integer.parseInt(args[1]));
		if (args.length > 2) {
			FileUtils.setTheme(args[2]);
		}
		
		ArrayList<NSArray> items = new ArrayList<NSArray>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			int level = 0;
			// A line "\t\tText" gives level 2 and text "Text"; the length check stops an empty or
			// all-tab line from being read past its end, so an empty line becomes level 0 with
			// empty text.
			while (level < line.length() && line.charAt(level) == '\t') {
				level++;
			}
			items.add(new NSArray(new Object[] {Integer.valueOf(level), line.substring(level)}));
		}
		
		System.out.println(FileUtils.writeToAsKeynote(args[0], FileUtils.theme, new NSArray(items.toArray())));
	}
}
