/*
 * Replaces Spring's default scheduler with a two-thread pool that runs every @Scheduled task. A
 * rejected task is logged unless the pool is shutting down, and it is then refused with an
 * exception. Shutdown waits up to five seconds for running tasks.
 */
package ee.belbevia.dogis6.content.configuration;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
public class SchedulerConfiguration implements SchedulingConfigurer {
    private static final Logger logger = LoggerFactory.getLogger(SchedulerConfiguration.class);

    @Bean
    protected TaskScheduler taskScheduler() {
        RejectedExecutionHandler handler = (run, threadPool) -> {
            // Rejections during shutdown are expected, so only rejections outside shutdown are
            // logged. The exception is thrown in both cases.
            if (!threadPool.isTerminating()) {
                logger.info("Rejected execution {}", run);
            }
            throw new RejectedExecutionException("Task " + run + " rejected from " + threadPool);
        };

        ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        executor.setPoolSize(2);
        executor.setRejectedExecutionHandler(handler);
        // Cancelled tasks leave the work queue at once instead of staying queued until their due
        // time.
        executor.setRemoveOnCancelPolicy(true);
        executor.setAwaitTerminationSeconds(5);
        executor.setThreadNamePrefix("pool:");
        return executor;
    }

    @Override
    public void configureTasks(final ScheduledTaskRegistrar taskRegistrar) {
        // The class is a proxied @Configuration, so this call returns the same bean instance
        // rather than building a second pool.
        taskRegistrar.setScheduler(taskScheduler());
    }
}
