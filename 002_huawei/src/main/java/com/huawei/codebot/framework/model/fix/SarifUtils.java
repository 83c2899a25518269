/*
 * Converts defect and fix models into SARIF objects from the contrastsecurity sarif library.
 * toSarifResult builds a Result from a DefectInstance with its message, a rule ID taken from the
 * defect type, a random GUID, a single location, and one Fix per FixOption via
 * fixOptionToSarifFix. fixInfoListToSarifFix builds a Fix from a list of FixInfo edits, putting
 * them all under the first entry's file. Every region passes through createSarifRegion, which is
 * where column numbers are adjusted.
 */
package com.huawei.codebot.framework.model.fix;

import com.huawei.codebot.framework.model.DefectInstance;
import com.contrastsecurity.sarif.ArtifactChange;
import com.contrastsecurity.sarif.ArtifactContent;
import com.contrastsecurity.sarif.ArtifactLocation;
import com.contrastsecurity.sarif.Fix;
import com.contrastsecurity.sarif.Location;
import com.contrastsecurity.sarif.Message;
import com.contrastsecurity.sarif.PhysicalLocation;
import com.contrastsecurity.sarif.Region;
import com.contrastsecurity.sarif.Replacement;
import com.contrastsecurity.sarif.Result;
import com.huawei.codecheck.uccp.api.bean.defect.FixInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class SarifUtils {

	public static Result toSarifResult(DefectInstance instance) {
	    Result result = new Result();
	    
		result.setMessage(new Message().withText(instance.getMessage()));
		
		List<FixOption> instanceFixes = instance.getFixes();
		if(instanceFixes != null && !instanceFixes.isEmpty()) {
			// Fixes are collected into a Set, so their order is not kept; a null or empty list
			// leaves fixes unset rather than empty.
			Set<Fix> fixes = instanceFixes.stream().map(SarifUtils::fixOptionToSarifFix).collect(Collectors.toSet());
			result.setFixes(fixes);
		}
		result.setRuleId(instance.getDefectType());
		// A fresh random GUID on each call, so converting the same instance twice gives two
		// different GUIDs.
		result.setGuid(UUID.randomUUID().toString());

		result.setLocations(Collections.singletonList(createSarifLocation(instance)));
		return result;
	}

	private static Location createSarifLocation(DefectInstance instance) {
		Location location = new Location();

		PhysicalLocation phyLoc = new PhysicalLocation();
		location.setPhysicalLocation(phyLoc);
		// File.toURI turns the path into a file URI and resolves a relative path against the
		// current working directory; a null path makes the File constructor throw
		// NullPointerException.
		phyLoc.setArtifactLocation(new ArtifactLocation().withUri(new File(instance.getMainBuggyFilePath()).toURI().toString()));
		phyLoc.setRegion(getSarifRegion(instance));

		return location;
	}
	
	private static Region getSarifRegion(DefectInstance instance) {
		return createSarifRegion(instance.getMainBuggyLineNumber(), instance.getMainBuggyColumnNumber(),instance.getMainBuggyEndLineNumber(),instance.getMainBuggyEndColumnNumber());
	}
	
	public static Fix fixInfoListToSarifFix(List<FixInfo> fixInfoList) {
        Fix fix = new Fix();
        // Null or empty input yields a Fix with no description and no artifact changes.
        if(fixInfoList == null || fixInfoList.isEmpty()) {
            return fix;
        }
        // The description and file come only from the first entry. Later entries add replacements,
        // but their file paths are never read, so all of them land in one ArtifactChange.
        fix.setDescription(new Message().withText(fixInfoList.get(0).getDesc()));
        
        ArtifactChange artChange = (new ArtifactChange()).withArtifactLocation(new ArtifactLocation().withUri(new File(fixInfoList.get(0).getFilePath()).toURI().toString()));
        artChange.setReplacements(fixInfoList.stream().map(SarifUtils::fixInfoToSarifArtifactChange).collect(Collectors.toList()));
        fix.setArtifactChanges(Collections.singleton(artChange));
        
        return fix;
    }
	
	private static Replacement fixInfoToSarifArtifactChange(FixInfo info) {
		Replacement replacement = new Replacement();
		// Each FixInfo becomes one Replacement; its positions go through createSarifRegion, so a
		// start or end column of 0 becomes 1.
		replacement.setDeletedRegion(createSarifRegion(Integer.valueOf(info.getStartingLineNumber()), Integer.valueOf(info.getStartCharacter()), Integer.valueOf(info.getEndLineNumber()), Integer.valueOf(info.getEndCharacter())));
		replacement.setInsertedContent(new ArtifactContent().withText(info.getAfterFixCode()));
		return replacement;
	}
	
	public static Fix fixOptionToSarifFix(FixOption info) {
        Fix fix = new Fix();
        // SARIF's message needs a text: an option without a description gets none.
        if (info.getDescription() != null) {
            fix.setDescription(new Message().withText(info.getDescription()));
        }
        
        // Actions are grouped by target URI, and an action without its own URI falls back to the
        // option's URI. Example: actions with URIs a, null and a under option URI b give a with
        // two replacements and b with one, and each group becomes one ArtifactChange. If both URIs
        // are null the key is null, which HashMap accepts.
        Map<String,List<Replacement>> uriReplacementMap = new HashMap<>();
        
        
        for(FixAction act : info.getActions()) {
            String curUri = act.getUri();
            if(curUri == null) {
                curUri = info.getUri();
            }
            if(!uriReplacementMap.containsKey(curUri)) {
                uriReplacementMap.put(curUri, new ArrayList<>());
            }
            
            uriReplacementMap.get(curUri).add(fixActionToSarifArtifactChange(act));
        }
        
        // A HashSet, so the order of changes across files is not kept.
        Set<ArtifactChange> artChanges = new HashSet<>();
        
        for(Map.Entry<String,List<Replacement>> entry : uriReplacementMap.entrySet()) {
            ArtifactChange artChange = (new ArtifactChange()).withArtifactLocation(new ArtifactLocation().withUri(entry.getKey())); //uri is supposedly already a URI. Not a file.
            artChange.setReplacements(entry.getValue());
            artChanges.add(artChange);
        }
        
        fix.setArtifactChanges(artChanges);
        
        return fix;
    }
	
	public static Replacement fixActionToSarifArtifactChange(FixAction action) {
		Replacement replacement = new Replacement();
		replacement.setDeletedRegion(createSarifRegion(action.getRange()));
		replacement.setInsertedContent(new ArtifactContent().withText(action.getNewText()));
		return replacement;
	}
	
	/**
	 * A null range throws NullPointerException here; its four bounds go to the overload below
	 * unchanged.
	 */
	public static Region createSarifRegion(FixRange range) {
		return createSarifRegion(range.getStartLine(), range.getStartColumn(), range.getEndLine(), range.getEndColumn());
	}
	
	/**
	 * Used as utility function. 
	 * Builds a region from the given start and end positions.
	 */
	public static Region createSarifRegion(Integer startLine, Integer startColumn, Integer endLine, Integer endColumn) {
		// Nulls stay absent. SARIF columns start at 1, so column 0 ("line start") becomes 1.
		Region region = new Region();
		region.setStartLine(startLine);
		region.setStartColumn(sarifColumn(startColumn));
		region.setEndLine(endLine);
		region.setEndColumn(sarifColumn(endColumn));
		return region;
	}

	private static Integer sarifColumn(Integer column) {
		return column == null || column > 0 ? column : Integer.valueOf(1);
	}

}
