/*
 * Process-wide subject that pushes a rule-node list to each registered observer by calling its
 * update. getInstance lazily creates the single subject. The observer list is static, so
 * registration, removal and notification all work on one shared list.
 */
package com.huawei.fixbot.codecheck;

import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.common.rules.Observer;
import com.huawei.fixbot.common.rules.Subject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.NonNull;

public class CodeCheckRuleSetSubject implements Subject<List<RuleNodeInfo>> {
    private static volatile CodeCheckRuleSetSubject singleton = null;

    /**
     * Duplicates are allowed, so an observer registered twice is updated twice per notification.
     */
    private static final List<Observer<List<RuleNodeInfo>>> observerList = new ArrayList<>();

    /**
     * Being synchronized, the null check and creation happen under one lock, so concurrent first
     * callers get the same instance.
     */
    public static synchronized Subject<List<RuleNodeInfo>> getInstance() {
        if (singleton == null) {
            singleton = new CodeCheckRuleSetSubject();
        }
        return singleton;
    }

    /**
     * 注册观察者（订阅）
     * 目录被观察者所关注
     *
     * @param observer 观察者
     */
    @Override
    public void registerObserver(Observer<List<RuleNodeInfo>> observer) {
        observerList.add(observer);
    }

    /**
     * 移除观察者
     * 将观察者从观察者列表中移除
     *
     * @param observer 待移除的观察者
     */
    @Override
    public void removeObserver(Observer<List<RuleNodeInfo>> observer) {
        // Removes only the first entry equal to the given observer; a null argument is ignored.
        if (observer != null) {
            for (Iterator<Observer<List<RuleNodeInfo>>> iterator = observerList.iterator(); iterator.hasNext(); ) {
                Observer<List<RuleNodeInfo>> listObserver = iterator.next();
                if (listObserver.equals(observer)) {
                    iterator.remove();
                    return;
                }
            }
        }
    }

    /**
     * 通知观察者
     * 更新状态
     *
     * @param data 待更新到数据
     */
    @Override
    public void notifyObservers(@NonNull List<RuleNodeInfo> data) {
        // Observers are updated in registration order on the caller's thread; an exception thrown
        // by one stops the remaining observers from being notified.
        for (Observer<List<RuleNodeInfo>> observer : observerList) {
            observer.update(data);
        }
    }
}
