/*
 * Reads and writes root lists as comma-separated text with one header row. load(Path) opens and
 * buffers the file and passes the stream to load(InputStream), which turns each data row into a
 * partly filled RootIndexElement; save writes a list in the same column order, numbering rows from
 * 1.
 */
package com.zalritro.dv8.archroot.service;

import com.zalritro.dv8.archroot.ArchRootException;
import com.zalritro.dv8.archroot.ErrorCodeRegistry;
import com.zalritro.dv8.archroot.model.RootIndexElement;
import com.zalritro.dv8.util.StringFormatUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RootCoverFileService {
	/**
	 * Zero-based column positions, matching the header Id,LeadingFile,Size,Coverage,CoverUpto that
	 * save writes.
	 */
	private static final int PERCENTAGE_INDEX = 3;
	private static final int ACCUM_INDEX = 4;
	
	public List<RootIndexElement> load(Path path) throws ArchRootException {
		try (InputStream in = buffer(Files.newInputStream(path, StandardOpenOption.READ))) {
			return load(in);
		} catch (IOException ex) {
			// Any IOException here, including one from closing the stream, is reported as
			// FILE_NOT_FOUND.
			throw new ArchRootException(ErrorCodeRegistry.FILE_NOT_FOUND);
		}
	}
	
	/**
	 * Package-private hook that wraps the raw file stream before reading.
	 */
	BufferedInputStream buffer(InputStream in) throws IOException {
		return new BufferedInputStream(in);
	}
	
	public List<RootIndexElement> load(InputStream in) throws ArchRootException {
		List<RootIndexElement> roots = new ArrayList<RootIndexElement>();
		
		BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			// Reads and discards the header row before the loop.
			String line = br.readLine();
			while((line = br.readLine()) != null) {
			    // StringUtils.split treats adjacent commas as one separator, so an empty field
			    // shifts later columns left; a row with fewer than five tokens throws
			    // ArrayIndexOutOfBoundsException and a non-numeric ratio NumberFormatException,
			    // neither wrapped in ArchRootException.
			    String [] tokens = StringUtils.split(line, ",");
			    RootIndexElement oneroot = new RootIndexElement();
			    oneroot.setLeadingFile(tokens[1]);
			    oneroot.setPercentageInTargetSpace(Double.parseDouble(tokens[PERCENTAGE_INDEX]));
			    oneroot.setAccumCoverUpTo(Double.parseDouble(tokens[ACCUM_INDEX]));
			    roots.add(oneroot);
			}			
		}catch(IOException ex) {
			throw new ArchRootException(ErrorCodeRegistry.UNABLE_TO_OPEN_INPUT_FILE);
		}
		
		return roots;
	}
		
	public void save(List<RootIndexElement> results, Path output) throws ArchRootException {
		// CREATE with TRUNCATE_EXISTING replaces any earlier file content.
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(output, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING), StandardCharsets.UTF_8))) {
			
			bw.write("Id,LeadingFile,Size,Coverage,CoverUpto\n");
			int index = 1;
			for(RootIndexElement root: results) {
				bw.write(String.format("%d, %s, %d, %s, %s %n", 
	            		index, 
	            		root.getLeadingFile(),
	            		root.getSize(),
	            		StringFormatUtil.getDecimalString(root.getPercentageInTargetSpace()),
	            		StringFormatUtil.getDecimalString(root.getAccumCoverUpTo())));
				index ++;
			}
		}catch(IOException ex) {
			throw new ArchRootException(ErrorCodeRegistry.UNABLE_TO_SAVE_OUTPUT_FILE);
		}
	
	}	
}
