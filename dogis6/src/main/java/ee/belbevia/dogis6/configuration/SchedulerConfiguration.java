/*
 * Makes one five-thread ThreadPoolTaskScheduler serve as the scheduler for @Scheduled methods, the
 * executor for @Async methods and the TaskExecutor bean. A separate four-thread ForkJoinPool bean
 * is added beside it. Because the class is a proxied @Configuration, the repeated taskScheduler()
 * calls from the other methods return the one singleton instead of creating new pools. Uncaught
 * exceptions of void @Async methods are logged with the method name and arguments.
 */
package ee.belbevia.dogis6.configuration;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
@EnableAsync
public class SchedulerConfiguration implements SchedulingConfigurer, AsyncConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(SchedulerConfiguration.class);

    @Bean
    protected TaskExecutor taskExecutor() {
        // The cast holds because ThreadPoolTaskScheduler is also an async task executor; both
        // executor beans and the scheduler are one object.
        return (TaskExecutor) taskScheduler();
    }

    @Bean
    protected AsyncTaskExecutor asyncExecutor() {
        return getAsyncExecutor();
    }

    @Bean
    protected ForkJoinPool forkJoinPool() {
        return new ForkJoinPool(4);
    }

    @Bean
    protected TaskScheduler taskScheduler() {
        // Rejections are logged only while the pool is not shutting down, which keeps shutdown
        // quiet, yet the task is refused with an exception in both cases.
        final RejectedExecutionHandler handler = (run, threadPool) -> {
            if (!threadPool.isTerminating()) {
                logger.info("Rejected execution {}", run);
            }
            throw new RejectedExecutionException("Task " + run + " rejected from " + threadPool);
        };
        final ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        executor.setPoolSize(5);
        executor.setRejectedExecutionHandler(handler);
        // Cancelled scheduled tasks leave the queue at once rather than staying until their due
        // time.
        executor.setRemoveOnCancelPolicy(true);
        // On shutdown, running tasks get at most five seconds to finish.
        executor.setAwaitTerminationSeconds(5);
        executor.setThreadNamePrefix("pool:");
        return executor;
    }

    @Override
    public void configureTasks(final ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.setScheduler(taskScheduler());
    }

    @Override
    public AsyncTaskExecutor getAsyncExecutor() {
        return (AsyncTaskExecutor) taskScheduler();
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return (throwable, method, args) -> {
            StringBuilder sb = new StringBuilder();
            // Builds a line such as "boom @ save(k1, null)" for a failure with message boom in
            // save called with k1 and null.
            sb.append(throwable.getMessage()).append(" @ ").append(method.getName()).append('(');
            int idx = 0;
            for (Object param : args) {
                if (idx++ > 0) {
                    sb.append(", ");
                }
                sb.append(param == null ? "null" : param.toString());
            }
            sb.append(')');
            if (logger.isErrorEnabled()) {
                logger.error(sb.toString(), throwable);
            }
        };
    }

}
