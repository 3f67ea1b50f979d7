/*
 * Runnable that passes the stored params map and the shared AppContext.deviceApi to
 * printer.printService.printData; the printing call runs on whichever thread runs this task.
 */
package com.td.three.mmb.pay.xyfj;

import com.td.three.mmb.pay.net.AppContext;

import java.util.Map;

/**
 * 打印数据后台任务
 */
class PrintDataTask implements Runnable {
    final PayResultHandler printer;
    final Map params;

    PrintDataTask(PayResultHandler printer, Map params) {
        this.printer = printer;
        this.params = params;
    }

    @Override
    public void run() {
        printer.printService.printData(params, AppContext.deviceApi);
    }
}
