/*
 * Exposes one F3ExecutorPool as a Spring bean, so every component that injects it submits tasks to
 * the same thread pool.
 */
package com.zw.eurekaclient.component;

import com.zw.common.executor.F3ExecutorPool;

import lombok.Getter;
import org.springframework.stereotype.Component;

@Component
public class F3ExecutorPoolCom {

    @Getter
    private final F3ExecutorPool f3ExecutorPool = new F3ExecutorPool();
}
