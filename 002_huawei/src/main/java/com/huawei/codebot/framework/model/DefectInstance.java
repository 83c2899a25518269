/*
 * Describes one reported defect: its main file path, start and optional end position, a message, a
 * defect type and a list of fix options, which SarifUtils turns into a SARIF result. The fix list
 * is created lazily. addFixOption makes the list on first use, and getUniqueFixOption guarantees
 * at least one option and returns the first. Several deprecated setters do nothing, while the
 * deprecated setFixDesc writes through getUniqueFixOption, so calling it can create a fix option.
 */
package com.huawei.codebot.framework.model;

import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class DefectInstance {

    protected String mainBuggyFilePath;
	
	/**
	 * Start line and column default to 0, while the end positions default to null.
	 * createSarifRegion later turns column 0 into 1 and leaves null end values absent.
	 */
	protected Integer mainBuggyLineNumber = 0;
	protected Integer mainBuggyColumnNumber = 0;

	/**
	 * Sarif end location params.
	 */
	private Integer mainBuggyEndLineNumber;
	private Integer mainBuggyEndColumnNumber;

	public Integer getMainBuggyEndLineNumber() {
		return mainBuggyEndLineNumber;
	}

	public void setMainBuggyEndLineNumber(Integer mainBuggyEndLineNumber) {
		this.mainBuggyEndLineNumber = mainBuggyEndLineNumber;
	}

	public Integer getMainBuggyEndColumnNumber() {
		return mainBuggyEndColumnNumber;
	}

	public void setMainBuggyEndColumnNumber(Integer mainBuggyEndColumnNumber) {
		this.mainBuggyEndColumnNumber = mainBuggyEndColumnNumber;
	}

	public Integer getMainBuggyLineNumber() {
        return mainBuggyLineNumber;
    }

    public void setMainBuggyLineNumber(Integer mainBuggyLineNumber) {
        this.mainBuggyLineNumber = mainBuggyLineNumber;
    }

    public Integer getMainBuggyColumnNumber() {
        return mainBuggyColumnNumber;
    }

    public void setMainBuggyColumnNumber(Integer mainBuggyColumnNumber) {
        this.mainBuggyColumnNumber = mainBuggyColumnNumber;
    }

    public String getMainBuggyFilePath() {
        return mainBuggyFilePath;
    }

    public void setMainBuggyFilePath(String mainBuggyFilePath) {
        this.mainBuggyFilePath = mainBuggyFilePath;
    }
    
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDefectType() {
        return defectType;
    }

    public void setDefectType(String defectType) {
        this.defectType = defectType;
    }
    
    protected List<FixOption> fixes;
    
    @Deprecated
    public void setStatus(String status) {
    }
    
    @Deprecated
    public void setFixed(boolean isFixed) {
    }
    
    @Deprecated
    public void setFixDesc(String fixDesc) {
        getUniqueFixOption().setDescription(fixDesc);
    }
    
    @Deprecated
    public void setMainFixedFilePath(String mainFixedFilePath) {
    }
    
    @Deprecated
    public void setMainFixedLineNumber(Integer mainFixedLineNumber) {
    }
    
    public List<FixOption> getFixes() {
        return fixes;
    }

    public void setFixes(List<FixOption> fixes) {
        this.fixes = fixes;
    }
    
    public void addFixOption(FixOption fix) {
        // Null options are dropped silently, so this method never adds a null entry to the list.
        if (fix == null) return;
        if (fixes == null) {
            fixes = new ArrayList<FixOption>();
        }
        fixes.add(fix);
    }
    
    /**
     * Example: with fixes null, it creates a list holding one empty FixOption and returns that
     * option; with two options present, it returns the first and ignores the second.
     */
    public FixOption getUniqueFixOption() {
        if (CollectionUtils.isEmpty(getFixes())) {
            FixOption fixOpt = new FixOption();
            addFixOption(fixOpt);
        }
        return getFixes().get(0);
    }

	protected String message;
	protected String defectType;
	
	
	/**
	 * Starts as a new Context, so getContext returns non-null unless setContext has been given
	 * null.
	 */
	private Context context= new Context();
	@Deprecated
	public Context getContext() {
		return this.context;
	}
	@Deprecated
	public void setContext(Context context) {
		this.context = context;
	}

}
