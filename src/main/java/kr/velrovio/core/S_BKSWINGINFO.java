package kr.velrovio.core;

/**
 * Flags and sampling settings for the three comparison sections.
 */
public class S_BKSWINGINFO {

    public boolean bUsesSectino1;
    public boolean bUsesSectino2;
    public boolean bUsesSectino3;
    public boolean bUsesTrim;
    public boolean bUsesVer2;

    public int refinterval1; // Setion 1의 추출 간격, 0 이면 사용하지 않음. 기준영상 확인용
    public int samplerate1;  // 비교시 1:실시간 비교, ..., 30: 실시간에서 30단계씩 띄어넘어서 레퍼런스와 검색함.(SampleRate1*2+1) 개의 이미지를 기준에서 비교

    public int refinterval2; // Setion 2의 추출 간격, 1 부터 시작함.
    public int samplerate2;  // 비교시 실시간 또는 빈도 설정, 최대 5까지 실시간 비교, 7~90 까지 빈도로 실행 또는 안함.(90:사용안함)

    public int refinterval3; // Setion 3의 추출 간격, 1 부터 시작함.
    public int samplerate3;  // 비교시 실시간 또는 빈도 설정, 최대 5까지 실시간 비교, 7~90 까지 빈도로 실행 또는 안함.(90:사용안함)
}
