package ru.caltano.psmobile.BTDevices.ECG;

/*
    Класс для хранения информации о канале
 */

class ChannelInfo{
    /*
        Конструктор
        isActive - активность канала (вкл/выкл)
     */
    public ChannelInfo(boolean isActive)
    {
        this.isActive = isActive;
    }

    public boolean isActive;
    /**
     * Starts as not broken whatever isActive is.
     */
    public boolean isBroken = false;
}
