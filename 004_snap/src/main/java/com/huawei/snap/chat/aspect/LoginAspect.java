/*
 * Runs every method marked with RequireLogin only when LoginService reports a logged-in user.
 * Otherwise the method body is skipped and null is returned to the caller. If the annotation asks
 * for it, a login tip is shown first, for the project found among the method's arguments.
 */
package com.huawei.snap.chat.aspect;

import com.huawei.codeelf.common.login.LoginService;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Method;

/**
 * Login Aspect Class
 */
@Slf4j
@Aspect
public class LoginAspect {
    /**
     * define requireLogin method
     */
    @Pointcut("@annotation(RequireLogin)")
    public void requireLoginMethod() {}

    /**
     * do login check before execution
     * @param joinPoint ProceedingJoinPoint
     * @return Object
     */
    @Around("requireLoginMethod()")
    public Object checkLogin(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        RequireLogin requireLogin = method.getAnnotation(RequireLogin.class);
        // The notification flag on the method's own annotation decides whether a failed check
        // shows a tip or stays silent.
        boolean notification = requireLogin.notification();

        log.info("Check login before execution: {}", joinPoint.getSignature());
        if (!LoginService.getInstance().isLogin()) {
            log.info("Check login fail!");
            if (notification) {
                LoginStatusChangedHandler.showLoginTip(getProject(joinPoint));
            }

            // not logged in: skip the annotated method
            return null;
        }
        // Only reached when logged in; the original method runs here, and its result or any
        // exception passes through unchanged.
        Object result = joinPoint.proceed();

        return result;
    }

    /**
     * Scans the arguments in order and stops at the first AnActionEvent or Project. For arguments
     * (String, AnActionEvent), the event's project is returned. With no match, the IDE's default
     * project is used. The result may be null if the event carries no project.
     */
    private static @Nullable Project getProject(ProceedingJoinPoint joinPoint) {
        Project project = ProjectManager.getInstance().getDefaultProject();
        // find the first AnActionEvent or Project argument
        for (Object arg : joinPoint.getArgs()) {
            log.info("requireLoginMethod arg: {}", arg);
            if (arg instanceof AnActionEvent) {
                project = ((AnActionEvent) arg).getProject();
                break;
            }
            if (arg instanceof Project) {
                project = (Project) arg;
                break;
            }
        }
        return project;
    }
}
