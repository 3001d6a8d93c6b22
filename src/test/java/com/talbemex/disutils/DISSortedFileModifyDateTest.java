/*
 * Checks that DISSortedFileModifyDate orders files by last-modified time, oldest first, and how it
 * compares with null and with another wrapper of the same file.
 */
package com.talbemex.disutils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Files sorted by date, oldest first. */
public class DISSortedFileModifyDateTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void filesSortOldestFirst() throws Exception
	{
		List<DISSortedFileModifyDate> files = new ArrayList<>();
		for( String name : new String[]{"b", "c", "a"} )
		{
			File file = folder.newFile(name);
			// 'a' is 97, so file a gets 1000000097000 ms and is the oldest, with b and c one and
			// two seconds later.
			file.setLastModified(1000000000000L + name.charAt(0) * 1000L);
			files.add(new DISSortedFileModifyDate(file));
		}
		// A file that does not exist reports a modification time of 0, so it is expected first.
		files.add(new DISSortedFileModifyDate(new File(folder.getRoot(), "missing")));
		Collections.sort(files);
		assertEquals("[missing, a, b, c]", files.toString());
		assertEquals(-1, files.get(0).compareTo(null));
		assertEquals(0, files.get(1).compareTo(new DISSortedFileModifyDate(files.get(1).GetFile())));
	}
}
